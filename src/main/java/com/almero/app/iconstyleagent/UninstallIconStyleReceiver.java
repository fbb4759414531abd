/*
 * Handles package broadcasts for icon styles. When a package is fully removed, its rows are
 * deleted from the icon style provider and the agent is told. If that package was the active
 * style, the persisted property falls back to the default and an apply broadcast asks for a home
 * restart. When the home package's data is cleared, or the custom home-cleared action arrives, the
 * property is reset and facade preferences are cleared. Nothing runs unless IconStyle.checkVersion
 * passes.
 */
package com.almero.app.iconstyleagent;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemProperties;
import android.util.Log;

public class UninstallIconStyleReceiver extends BroadcastReceiver {

    private static final String TAG = "UninstallIconStyleReceiver";
    private static final boolean LOGD = false;

    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!IconStyle.checkVersion(context)) {
            return;
        }
        String action = null;
        String packageName = null;

        if (intent != null) {
            action = intent.getAction();
            Uri data = intent.getData();
            if (data != null) {
                // Package broadcasts carry a "package:<name>" URI, so the scheme-specific part is
                // the package name.
                packageName = data.getSchemeSpecificPart();
            }
        }

        // Both helpers read mContext rather than taking a parameter, so it must be set before
        // either is called.
        mContext = context;
        if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
            boolean ret = deleteIconStyle(packageName);
            Log.i(TAG, "onReceive(): icon style " + packageName + " fully removed. ret=" + ret);
        } else if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) {
            // Data cleared for any other package is ignored.
            if (IconStyle.HOME_PACKAGENAME.equals(packageName)) {
                notifyHomeDataCleared();
            }
        } else if (IconStyle.ACTION_HOME_DATA_CLEARED.equals(action)) {
            notifyHomeDataCleared();
        }
    }

    private void notifyHomeDataCleared() {
        SystemProperties.set(IconStyle.PERSIST_ICONPACKAGE,
                IconStyle.ICON_STYLE_DEFAULT);

        IconStyle app = (IconStyle)mContext.getApplicationContext();
        if (app != null) {
            app.clearFacadePreferences(mContext);
        }
    }

    private boolean deleteIconStyle(String packageName) {
        boolean ret = false;
        if (packageName == null) {
            Log.e(TAG, "deleteIconStyle() Error: package name is NULL!");
            return false;
        }

        ContentResolver cr = mContext.getContentResolver();
        try {
            String selection = "package=?";
            String[] selectionArgs = { packageName };
            // ret becomes true only if at least one row matched the package. The agent notice and
            // the active-style check still run when nothing was deleted.
            if (cr.delete(IconStyleProvider.IconStyles.CONTENT_URI,
                    selection, selectionArgs) > 0) {
                ret = true;
            }

            IconStyle app = (IconStyle)mContext.getApplicationContext();
            IconStyleAgent agent = app.getIconStyleAgent();
            if (agent != null) {
                agent.notifyIconPackUninstalled();
            }

            String iconStylePackage = SystemProperties.get(IconStyle.PERSIST_ICONPACKAGE,
                    IconStyle.ICON_STYLE_DEFAULT);

            // The removed package was the active icon style: fall back to the default one
            if (iconStylePackage.equals(packageName)) {
                iconStylePackage = IconStyle.ICON_STYLE_DEFAULT;

                SystemProperties.set(IconStyle.PERSIST_ICONPACKAGE, iconStylePackage);

                Intent intent = new Intent();
                intent.putExtra(IconStyle.TAG_ICONSTYLE_PACKAGE, iconStylePackage);
                // Asks the receiver of the apply action to restart the home screen so the default
                // icons show.
                intent.putExtra(IconStyle.TAG_RESTART_HOME_SCREEN, true);
                intent.setAction(IconStyle.ACTION_APPLY_ICON_STYLE);
                mContext.sendBroadcast(intent);

                if (agent != null) {
                    agent.resetToDefault();
                }
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed. ret keeps its value, so it is true if the
            // delete succeeded before a later step threw.
            Log.d(TAG, "deleteIconStyle(" + packageName
                    + "): IconStyle loading cursor interrupted : " + e);
        }

        return ret;
    }
}
