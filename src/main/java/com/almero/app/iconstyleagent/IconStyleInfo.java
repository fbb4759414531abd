/*
 * Holds one icon style entry for display: id, package, title, preview drawable and whether it is
 * selected. toString gives, for example, "[3] name pkg selected=false".
 */
package com.almero.app.iconstyleagent;

import android.graphics.drawable.Drawable;

public class IconStyleInfo {
	int mId;
	String mPackage;
	String mName;
	Drawable mPreview;
	boolean mSelected;

	public IconStyleInfo(int id, String pkg, String name, Drawable pre, boolean selected) {
		mId = id;
		mPackage = pkg;
		mName = name;
		mPreview = pre;
		mSelected = selected;
	}

	public String toString() {
		return "[" + mId + "] " + mName + " " + mPackage + " selected=" + mSelected;
	}
}
