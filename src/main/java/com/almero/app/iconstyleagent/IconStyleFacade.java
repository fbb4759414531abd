/*
 * Runs the screen that edits the facade icon style: an optional background frame behind each icon,
 * one of six frame shapes, and the frame's opacity, all shown live on three sample icons over a
 * crop of the wallpaper. onCreate loads theme flags and defaults, reads the launch intent, builds
 * the views (ending in reset), and then replaces the defaults with the stored settings when the
 * facade style is the one in use. The initial values are kept so that leaving the screen can ask
 * whether to save. Click, switch and seek bar callbacks update the m-prefixed setting fields and
 * redraw the preview through applyPreviewBackground and previewBackgroundOpacity. On apply,
 * saveAndSetResult either returns the settings to the calling screen or saves and broadcasts them,
 * and bitmap helpers scale icons, merge bitmaps pixel by pixel and crop the wallpaper.
 */
package com.almero.app.iconstyleagent;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * One activity handles its own clicks, switch changes, seek bar drags and focus loss; each
 * callback dispatches on the view id, so views whose ids are not listed in a switch are ignored.
 */
public class IconStyleFacade extends Activity 
							 implements View.OnClickListener,
										CompoundButton.OnCheckedChangeListener,
										SeekBar.OnSeekBarChangeListener,
										View.OnFocusChangeListener{
	private static final String TAG = "IconStyleFacade";
	private static final boolean LOGD = false;
	
	/**
	 * Placeholder id in onClick until the view's id is read; a null view returns before the
	 * switch, so this value is never dispatched.
	 */
	private final int INVALID_ID = -1;
	/**
	 * Theme flags are read from resources in initVars, and setupViews uses them to pick a theme
	 * before the layout is inflated.
	 */
	private boolean mbUseTransparentStatusbar;
	private boolean mbUseBlackTheme;
	private boolean mbUseWhiteTheme;
	private boolean mbUseBlueTheme;
	
	private final String PREVIEW_ICON1_NAME = "apps_icon_contacts";
	private final String PREVIEW_ICON2_NAME = "apps_icon_message";
	private final String PREVIEW_ICON3_NAME = "apps_icon_music";
	/**
	 * When a background frame is on, sample icons are shrunk to 70% so they sit inside the frame;
	 * a 96-pixel icon becomes 67 pixels.
	 */
	private final float PREVIEW_ICON_SCALE = 0.7f;
	private final int SHADOW_LARGE_COLOR = 0xff000000;
	
	/**
	 * Package whose resources supply the preview icons and frame shapes; initVars fixes it to the
	 * facade package, and it also gives the action bar title.
	 */
	private String mSelectedIconStylePackage;
	private TextView mShortcutLabel1;
	private TextView mShortcutLabel2;
	private TextView mShortcutLabel3;
	private LinearLayout mPreviewIconGroup;
	private ImageView mShortcutBg1;
	private ImageView mShortcutBg2;
	private ImageView mShortcutBg3;
	private Switch mBackgroundSwitch;
	private FrameLayout mBackgroundGroup;
	private LinearLayout mBackgroundOptionsGroup;
	private SeekBar mBackgroundOpacitySeekBar;
	private TextView mBackgroundOpacityValue;
	private FrameLayout mIncludeCheckGroup;
	private CheckBox mIncludeCheckBox;
	
	//Drawables for background options
	private Drawable mAppsIconFrame1;
	private Drawable mAppsIconFrame2;
	private Drawable mAppsIconFrame3; 
	private Drawable mAppsIconFrame4; 
	private Drawable mAppsIconFrame5;
	private Drawable mAppsIconFrame6;
	private Drawable mPreviewIcon1;
	private Drawable mPreviewIcon2;
	private Drawable mPreviewIcon3;
	private Drawable mPreviewIcon1Scaled;
	private Drawable mPreviewIcon2Scaled;
	private Drawable mPreviewIcon3Scaled;
	
	//Settings variables
	private int mSeekbarValueMargin;
	/**
	 * Current, editable settings; the mInitial fields below record what was stored when the screen
	 * opened, and isAnythingChanged compares the two sets.
	 */
	private boolean mbIconStyleBgOption;
	private int mIconStyleShapeIndex;
	private int mIconStyleOpacity;
	private boolean mbInitialBackgroundEnabled;
	private int mInitialShapeIndex;
	private int mInitialOpacity;
	/**
	 * True only when the activity is launched with ACTION_LAUNCH_FACADE_EDIT and the extra set; it
	 * decides whether saveAndSetResult returns a result or saves and broadcasts.
	 */
	private boolean mbEnterFromIconStyle;
	
	//Asset keys
	private final String APPS_ICON_FRAME1 = "shape_icon_01_nor";
	private final String APPS_ICON_FRAME2 = "shape_icon_02_nor";
	private final String APPS_ICON_FRAME3 = "shape_icon_03_nor";
	private final String APPS_ICON_FRAME4 = "shape_icon_04_nor";
	private final String APPS_ICON_FRAME5 = "shape_icon_05_nor";
	private final String APPS_ICON_FRAME6 = "shape_icon_06_nor";
	
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog for the apply-changes prompt.
	 */
	private int SOMETHING_CHANGED = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registers this activity with the application object; onDestroy clears the registration
		// again.
		IconStyle app = (IconStyle) getApplication();
		if(app != null){
			app.setIconStyleFacade(this);
		}
		
		// Order matters: initVars supplies the theme flags and package that setupViews needs;
		// setupViews creates the views and resets them to defaults; applyCurrentSettings then
		// fills them from stored settings; the action bar title needs the package.
		initVars();
		readBundleFlags();
		setupViews();
		applyCurrentSettings();
		setupActionBar();
	}
	
	/**
	 * Sets the defaults (background off, default shape and opacity) as both current and initial
	 * values; they stay unless applyCurrentSettings finds stored facade settings.
	 */
	private void initVars(){
		Resources res = getResources();
		mbUseTransparentStatusbar = res.getBoolean(R.bool.config_useTransparentStatusBar);
		mbUseBlackTheme = res.getBoolean(R.bool.config_useBlackTheme);
		mbUseWhiteTheme = res.getBoolean(R.bool.config_useWhiteTheme);
		mbUseBlueTheme = res.getBoolean(R.bool.config_useBlueTheme);
		mSeekbarValueMargin = res.getDimensionPixelSize(R.dimen.seek_bar_value_margin);
		mSelectedIconStylePackage = IconStyle.ICON_STYLE_FACADE;
		mbEnterFromIconStyle = false;
		
		mbIconStyleBgOption = false;
		mbInitialBackgroundEnabled = false;
		mIconStyleShapeIndex = IconStyle.DEFAULT_FACADE_SHAPE_INDEX;
		mInitialShapeIndex = IconStyle.DEFAULT_FACADE_SHAPE_INDEX;
		mIconStyleOpacity = IconStyle.DEFAULT_FACADE_OPACITY;
		mInitialOpacity = IconStyle.DEFAULT_FACADE_OPACITY;
	}
	
	/**
	 * Any other action, or a missing intent, leaves mbEnterFromIconStyle false, so applying will
	 * save and broadcast instead of returning a result.
	 */
	private void readBundleFlags(){
		
		Intent intent = getIntent();
		if(intent != null){
			String action = intent.getAction();
			if(IconStyle.ACTION_LAUNCH_FACADE_EDIT.equals(action)){
				mbEnterFromIconStyle = intent.getBooleanExtra(IconStyle.EXTRA_ENTER_FROM_ICONSTYLE, false);
			}else{
				Log.w(TAG, "readBundleFlags(): Unknown action. " + action );
			}
		}else{
			Log.w(TAG, "readBundleFlags(): intent is NULL!" );
		}
	}
	
	/*
	 * Apply All PreviewView & Options with current settings
	 */
	private void applyCurrentSettings(){
		
		Intent intent = getIntent();
		
		// Stored settings are read only when the persisted icon package is the facade style;
		// otherwise the defaults from reset and initVars stay in place for both the current and
		// the initial values.
		if (intent != null){ //Read current settings by preference 
			//Check current icon style
			String iconPackage = SystemProperties.get(IconStyle.PERSIST_ICONPACKAGE, IconStyle.ICON_STYLE_DEFAULT);

			if( IconStyle.ICON_STYLE_FACADE.equals(iconPackage)){
				IconStyle app = (IconStyle) getApplication();
				if(app != null){
					mbIconStyleBgOption	= app.readFacadeUseBg(this);
					mbInitialBackgroundEnabled = mbIconStyleBgOption;
					
					if(mbIconStyleBgOption){ //Only set shape/opacity if background option is set
						mIconStyleShapeIndex = app.readFacadeShape(this);
						mInitialShapeIndex = mIconStyleShapeIndex;
						mIconStyleOpacity = app.readFacadeOpacity(this);
						mInitialOpacity = mIconStyleOpacity;
					}
				}
				
				// setChecked fires onCheckedChanged only when the state actually changes, so
				// setBgOptionsEnabled is still called here to make sure the options match when it
				// does not.
				mBackgroundSwitch.setChecked(mbIconStyleBgOption);
				setBgOptionsEnabled(mbIconStyleBgOption);

				setSelectedShape();

				if(mbIconStyleBgOption){
					applyPreviewBackground(mIconStyleShapeIndex);
					// setProgress triggers onProgressChanged, which shows the value label; the
					// label is hidden again just below because nothing was dragged.
					mBackgroundOpacitySeekBar.setProgress(mIconStyleOpacity);
					previewBackgroundOpacity(mIconStyleOpacity);
				}
				
				mBackgroundOpacityValue.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private void setupViews(){
		
		// setTheme has to come before setContentView to affect the inflated views; with the
		// transparent status bar the white and blue flags share one style, and with no flag set no
		// setTheme call is made.
		if(mbUseTransparentStatusbar){
			if(mbUseWhiteTheme || mbUseBlueTheme){
				setTheme(R.style.WhiteThemeForHomeSettings);
			}else{
				setTheme(R.style.BlackThemeForHomeSettings);
			}
		}else{
			if(mbUseWhiteTheme){
				setTheme(16974596);
			}else if(mbUseBlackTheme) {
				setTheme(16974597);
			}else if(mbUseBlueTheme) {
				setTheme(16974596);
			}
		}
		
		setContentView(R.layout.iconstyle_facade);

		// Cancel and Apply both go to onClick, which tells them apart by id.
		Button button = (Button) findViewById(R.id.cancel);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.apply);
		button.setOnClickListener(this);
		
		
		mShortcutLabel1 = (TextView) findViewById(R.id.shortcut_icon_label_1);
		mShortcutLabel2 = (TextView) findViewById(R.id.shortcut_icon_label_2);
		mShortcutLabel3 = (TextView) findViewById(R.id.shortcut_icon_label_3);
		
		// Gives each sample label a dark shadow (radius 4, shifted 2 pixels down) so it stays
		// readable over the wallpaper crop.
		if(mShortcutLabel1  != null){
			mShortcutLabel1.setShadowLayer(4, 0, 2, SHADOW_LARGE_COLOR);
		}
		if(mShortcutLabel2  != null){
			mShortcutLabel2.setShadowLayer(4, 0, 2, SHADOW_LARGE_COLOR);
		}
		if(mShortcutLabel3  != null){
			mShortcutLabel3.setShadowLayer(4, 0, 2, SHADOW_LARGE_COLOR);
		}
		
		mPreviewIconGroup = (LinearLayout)findViewById(R.id.preview_Icon_group);
		if(mPreviewIconGroup != null){
			int width = 0; int height = 0;
			
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mPreviewIconGroup.getLayoutParams();
			if(lp != null){
				width = lp.width; height = lp.height;
			}
			
			// A negative width or height means the layout uses a match or wrap size instead of
			// pixels, so the group is measured with unspecified specs to get a concrete size for
			// the wallpaper crop.
			if(width < 0 || height <0){
				mPreviewIconGroup.measure(0, 0);
				width = mPreviewIconGroup.getMeasuredWidth();
				height = mPreviewIconGroup.getMeasuredHeight();
			}
			
			// A null crop (live wallpaper, zero size, wallpaper smaller than the area, or an
			// error) falls back to a fixed colour.
			Drawable bgImg = cropIconPreviewAreaBG(width, height);
			if(bgImg == null){
				mPreviewIconGroup.setBackgroundColor(getResources().getColor(R.color.preview_icon_area_bg_color));
			}else{
				mPreviewIconGroup.setBackground(bgImg);
			}
		}
		
		mShortcutBg1 = (ImageView) findViewById(R.id.shortcut_icon_1);
		mShortcutBg2 = (ImageView) findViewById(R.id.shortcut_icon_2);
		mShortcutBg3 = (ImageView) findViewById(R.id.shortcut_icon_3);
		
		// Preview icons are loaded from the facade package's resources; each one may be null if
		// the lookup fails, and getScaledIcon then returns null too.
		mPreviewIcon1 = getIconStyleDrawable(mSelectedIconStylePackage, PREVIEW_ICON1_NAME);
		mPreviewIcon2 = getIconStyleDrawable(mSelectedIconStylePackage, PREVIEW_ICON2_NAME);
		mPreviewIcon3 = getIconStyleDrawable(mSelectedIconStylePackage, PREVIEW_ICON3_NAME);
		
		// Scaled copies are made once here, so turning the background on or off later only swaps
		// drawables.
		mPreviewIcon1Scaled = getScaledIcon(mPreviewIcon1, PREVIEW_ICON_SCALE);
		mPreviewIcon2Scaled = getScaledIcon(mPreviewIcon2, PREVIEW_ICON_SCALE);
		mPreviewIcon3Scaled = getScaledIcon(mPreviewIcon3, PREVIEW_ICON_SCALE);
		
		mBackgroundSwitch = (Switch) findViewById(R.id.switch_background);
		mBackgroundSwitch.setOnCheckedChangeListener(this);
		mBackgroundGroup = (FrameLayout) findViewById(R.id.background_onoff_group);
		mBackgroundGroup.setOnClickListener(this);
		
		mBackgroundOptionsGroup = (LinearLayout) findViewById(R.id.background_options_group);
		
		//Prepare for background shape items...
		mAppsIconFrame1 = getIconStyleDrawable(mSelectedIconStylePackage, APPS_ICON_FRAME1);
		mAppsIconFrame2 = getIconStyleDrawable(mSelectedIconStylePackage, APPS_ICON_FRAME2);
		mAppsIconFrame3 = getIconStyleDrawable(mSelectedIconStylePackage, APPS_ICON_FRAME3);
		mAppsIconFrame4 = getIconStyleDrawable(mSelectedIconStylePackage, APPS_ICON_FRAME4);
		mAppsIconFrame5 = getIconStyleDrawable(mSelectedIconStylePackage, APPS_ICON_FRAME5);
		mAppsIconFrame6 = getIconStyleDrawable(mSelectedIconStylePackage, APPS_ICON_FRAME6);
		
		// Each shape button shows its selector over the plain shape; setSelectedShape sets the
		// selected state that the selector reacts to.
		findAndSetImageDrawable(R.id.background_shape_1, R.drawable.shape_icon_01_selector, R.drawable.shape_icon_01_nor);
		findAndSetImageDrawable(R.id.background_shape_2, R.drawable.shape_icon_02_selector, R.drawable.shape_icon_02_nor);
		findAndSetImageDrawable(R.id.background_shape_3, R.drawable.shape_icon_03_selector, R.drawable.shape_icon_03_nor);
		findAndSetImageDrawable(R.id.background_shape_4, R.drawable.shape_icon_04_selector, R.drawable.shape_icon_04_nor);
		findAndSetImageDrawable(R.id.background_shape_5, R.drawable.shape_icon_05_selector, R.drawable.shape_icon_05_nor);
		findAndSetImageDrawable(R.id.background_shape_6, R.drawable.shape_icon_06_selector, R.drawable.shape_icon_06_nor);
		
		//Prepare for Background opacity seekbar
		mBackgroundOpacityValue = (TextView) findViewById(R.id.seek_opacity_value);
		// The value label appears only while the opacity is being changed.
		mBackgroundOpacityValue.setVisibility(View.INVISIBLE);
		
		mBackgroundOpacitySeekBar = (SeekBar) findViewById(R.id.seek_background_opacity);
		mBackgroundOpacitySeekBar.setOnSeekBarChangeListener(this);
		mBackgroundOpacitySeekBar.setOnFocusChangeListener(this);
		
		mIncludeCheckGroup = (FrameLayout) findViewById(R.id.include_checkbox_group);
		mIncludeCheckGroup.setOnClickListener(this);
		mIncludeCheckBox = (CheckBox) findViewById(R.id.include_checkbox);
		
		// Puts every view into the default state before applyCurrentSettings runs, so the screen
		// is consistent even when no stored settings are read.
		reset();
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == null) {
			return;
		}
		
		switch(v.getId()){
		case R.id.seek_background_opacity:
			if(!hasFocus){
				if(mBackgroundOpacityValue != null){
					mBackgroundOpacityValue.setVisibility(View.INVISIBLE);
				}
			}
			break;
		}
	}
	
	/**
	 * Restores the defaults in the fields and the views. Because the background flag is false, the
	 * preview shows unscaled icons without frames. It runs at startup and from the reset menu
	 * item; the initial values are left alone, so a reset after opening with stored settings
	 * counts as a change.
	 */
	private void reset() {
		//background
		mbIconStyleBgOption	= false;
		mBackgroundSwitch.setChecked(mbIconStyleBgOption);
		setBgOptionsEnabled(mbIconStyleBgOption);
		
		//shape
		mIconStyleShapeIndex = IconStyle.DEFAULT_FACADE_SHAPE_INDEX;
		setSelectedShape();
		applyPreviewBackground(mIconStyleShapeIndex);
		
		//opacity
		mIconStyleOpacity = IconStyle.DEFAULT_FACADE_OPACITY;
		// setProgress shows the value label through onProgressChanged, so the label is hidden
		// right after.
		mBackgroundOpacitySeekBar.setProgress(mIconStyleOpacity);
		previewBackgroundOpacity(mIconStyleOpacity);
		mBackgroundOpacityValue.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * The XOR flips the home-as-up bit of the current options, and the mask limits
	 * setDisplayOptions to that one bit, so the bit is turned on if it was off and off if it was
	 * on.
	 */
	private void setupActionBar(){
		ActionBar actionBar = getActionBar();
		if(actionBar != null){
			int dispOp = actionBar.getDisplayOptions();
			dispOp = dispOp ^ ActionBar.DISPLAY_HOME_AS_UP;
			actionBar.setDisplayOptions(dispOp, ActionBar.DISPLAY_HOME_AS_UP);
			String title = IconStyle.getIconStyleName(this, mSelectedIconStylePackage);
			actionBar.setTitle(title);
		}
	}
	
	/**
	 * A missing view is skipped without any message.
	 */
	private void findAndSetImageDrawable(int viewId, int idFgSelector, int idBgNormal){
		ImageView view = (ImageView) findViewById(viewId);
		if(view != null){
			view.setImageResource(idFgSelector);
			view.setBackgroundResource(idBgNormal);
		}
	}
	
	/**
	 * some ImageViews should be selected according to mIconStyleShapeIndex
	 * */
	private void setSelectedShape(){
		
		// Marks as selected only the shape view whose position equals mIconStyleShapeIndex and
		// clears the others; with index -1 none is selected. Position 0 maps to
		// background_shape_1, and so on.
		for(int idx = 0; idx < 6; ++idx){
			
			int id;
			switch(idx){
				case 0: id = R.id.background_shape_1; break;
				case 1: id = R.id.background_shape_2; break;
				case 2: id = R.id.background_shape_3; break;
				case 3: id = R.id.background_shape_4; break;
				case 4: id = R.id.background_shape_5; break;
				case 5: id = R.id.background_shape_6; break;
				default: id = R.id.background_shape_1; break;
			}
			
			ImageView iconView = (ImageView) findViewById(id);
			if(iconView != null){
				iconView.setSelected( idx == mIconStyleShapeIndex);
			}
		}
	}
	
	/**
	 * Places the icon above the label text at its intrinsic size; a null icon removes the top
	 * drawable.
	 */
	private void setCompoundIcon(TextView labelView, Drawable icon){
		if(labelView != null){
			labelView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
		}
	}
	
	/**
	 * Returns a drawable the same size as src with the icon shrunk by scale and centred on a
	 * transparent bitmap, or null for a null src; src has to be a BitmapDrawable for the cast.
	 * Example: a 96 by 96 icon at 0.7 becomes 67 by 67 (truncated from 67.2), and the offset is
	 * (96 - 67) / 2 = 14 on each axis.
	 */
	private Drawable getScaledIcon(Drawable src, float scale){
		Drawable target = null;
		
		if(src != null){
			int originWidth = src.getIntrinsicWidth();
			int originHeight = src.getIntrinsicHeight();
			int scaledWidth = (int)(originWidth * scale);
			int scaledHeight = (int)(originHeight * scale);
			Bitmap canvasBitmap = null;
			Bitmap scaledBitmap = null;
			
			// A mutable ARGB_8888 copy leaves the drawable's own bitmap untouched and gives a
			// canvas at the original size.
			canvasBitmap = ((BitmapDrawable)src).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
			
			if(canvasBitmap != null){
				scaledBitmap = Bitmap.createScaledBitmap(canvasBitmap, scaledWidth, scaledHeight, true);
				
				if(canvasBitmap != null && scaledBitmap != null){
					// After clearing, every target pixel has alpha 0, so during the merge any
					// source pixel with alpha above 0 is taken as is. The result is the scaled
					// icon pasted at the offset inside an otherwise transparent bitmap.
					canvasBitmap.eraseColor(0); 
					
					int offsetX = (originWidth - scaledWidth)/2;
					int offsetY = (originHeight - scaledHeight)/2;
					
					// The default overload merges into a copy of canvasBitmap, so canvasBitmap is
					// reassigned to the returned bitmap.
					canvasBitmap = mergeBitmapAndBitmap(scaledBitmap, canvasBitmap, offsetX, offsetY); 
					target = new FastBitmapDrawable(canvasBitmap);
				}
			}
		}
		
		
		return target;
	}

	/**
	 * Runs for user toggles and for setChecked calls that change the state; it keeps
	 * mbIconStyleBgOption in step with the switch and hides the value label.
	 */
	@Override
	public void onCheckedChanged(CompoundButton btn, boolean bCheck) {
		
		int id = btn.getId();
		switch(id){
		case R.id.switch_background:
			mbIconStyleBgOption	= bCheck;
			setBgOptionsEnabled(mbIconStyleBgOption);
			if(mBackgroundOpacityValue != null){
				mBackgroundOpacityValue.setVisibility(View.INVISIBLE);
			}
			break;
		}
	}
	
	/**
	 * Enables or dims the options group and redraws the preview. When disabling,
	 * applyPreviewBackground sees the flag off and shows unscaled icons with no frames, while the
	 * chosen shape index is kept. Callers must set mbIconStyleBgOption first, because
	 * applyPreviewBackground reads it.
	 */
	private void setBgOptionsEnabled(boolean enable){
		enableChildView(mBackgroundOptionsGroup, enable);
		
		if(!enable){
			mShortcutBg1.setImageDrawable(null);
			mShortcutBg2.setImageDrawable(null);
			mShortcutBg3.setImageDrawable(null);
			applyPreviewBackground(mIconStyleShapeIndex);
		}else{
			//Previously shape wasn't set. use first one.
			if(mIconStyleShapeIndex == -1){
				mIconStyleShapeIndex = 0;
				setSelectedShape();
			}
			applyPreviewBackground(mIconStyleShapeIndex);
		}
	}
	
	/**
	 * Walks the group recursively. Leaf ImageViews are dimmed to half alpha when disabled;
	 * focusability is switched only for the shape ImageViews and for SeekBars. The id range test
	 * relies on the six shape ids being consecutive from background_shape_1 to background_shape_6.
	 * The group itself is enabled or disabled last.
	 */
	private void enableChildView(ViewGroup group, boolean enabled){
		if(group == null){
			return;
		}
		
		int count = group.getChildCount();
		for(int i = 0 ; i <count ; ++i){
			if(group.getChildAt(i) instanceof ViewGroup){
				enableChildView((ViewGroup)group.getChildAt(i), enabled);
			}else{
				View v = group.getChildAt(i);
				if(v != null){
					if (v instanceof ImageView) {
						v.setAlpha(enabled? 1.0f : 0.5f);
						
						int id = v.getId();
						if(((id >= R.id.background_shape_1) && (id <= R.id.background_shape_6))){
							v.setFocusable(enabled);
						}
					} else if (v instanceof SeekBar) {
						v.setFocusable(enabled);
					}

					v.setEnabled(enabled);
				}
			}
		}
		
		group.setEnabled(enabled);
	}
	
	/**
	 * Loads a drawable by name from another installed package's resources. Any failure is logged
	 * and gives null, such as the package being absent or getIdentifier returning 0 so that
	 * getDrawable throws; a null or empty package name also gives null.
	 */
	private Drawable getIconStyleDrawable(String packageName, String iconName) {
		Drawable icon = null;
	
		if(packageName == null || packageName.length() < 1) {
			Log.w(TAG, "getIconStyleDrawable(): Error for package name [" + packageName + "," + iconName + "]");
		}else{
			try{
				PackageManager pm = getPackageManager();
				Resources res = pm.getResourcesForApplication(packageName);
				
				int resId = res.getIdentifier(iconName, "drawable", packageName);
				icon = res.getDrawable(resId);
				
			} catch (Exception e){
				Log.w(TAG, "getIconStyleDrawable(" + packageName + "," + iconName + ") : got Error - " + e );
			}
		}
		return icon;
	}

	/**
	 * Runs for programmatic setProgress as well as for drags, since fromUser is not checked; the
	 * field, the preview alpha and the value label all follow the new progress.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
								  boolean fromUser) {
		int id = seekBar.getId();
		
		switch(id){
		case R.id.seek_background_opacity:
			mIconStyleOpacity = progress;
			previewBackgroundOpacity(progress);
			displaySeekBarValue(seekBar, progress, mBackgroundOpacityValue);
			break;
		}
		
	}
	
	/**
	 * Maps a progress of 0 to 100 onto an image alpha of 0 to 255 with integer division: 50 gives
	 * 12750 / 100 = 127, and 100 gives 255. Only the frame views change; the icons on the labels
	 * are not touched.
	 */
	private void previewBackgroundOpacity(int progress){
		int alpha = (progress * 255) / 100;
		mShortcutBg1.setAlpha(alpha);
		mShortcutBg2.setAlpha(alpha);
		mShortcutBg3.setAlpha(alpha); 
	}
	
	/**
	 * Centres the label over the thumb: margin plus left padding, minus half the label width, plus
	 * the track width scaled by progress. Example: margin 10, paddings 16 and 16, seek bar width
	 * 432, label width 20 and progress 50 give 10 + 16 - 10 + 400 * 50 / 100 = 216. The track part
	 * uses integer division, so it is truncated before the float sum.
	 */
	private void displaySeekBarValue(SeekBar seekBar, int progress, TextView textView){
		textView.setText("" + progress);
		
		// Measured right after setText so the width fits the new digits.
		textView.measure(0, 0);
		int tWidth = textView.getMeasuredWidth();
		int sLeft = seekBar.getPaddingLeft();
		int sRight = seekBar.getPaddingRight();
		int sWidth = seekBar.getWidth();
		
		textView.setVisibility(View.VISIBLE);
		textView.setX(mSeekbarValueMargin 
						+ sLeft - tWidth*0.5f 
						+ (sWidth - sLeft - sRight)*progress/100 );
		// Keeps the label drawn above its siblings in the parent.
		textView.bringToFront();
	}
	
	/**
	 * Shows the label as soon as a touch starts, before any progress change; onStopTrackingTouch
	 * hides it when the finger lifts.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		int id = seekBar.getId();
		
		switch(id){
		case R.id.seek_background_opacity:
			displaySeekBarValue(seekBar, seekBar.getProgress(), mBackgroundOpacityValue);
			break;
		}
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int id = seekBar.getId();
		
		switch(id){
		case R.id.seek_background_opacity:
			mBackgroundOpacityValue.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	/**
	 * A menu item with an action view does not route its clicks to onOptionsItemSelected, so the
	 * reset view's click is passed on by hand.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.actionbar_custom_menu, menu);
		
		final MenuItem menuReset =  menu.findItem(R.id.menu_item_reset);
		menuReset.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOptionsItemSelected(menuReset);
			}
		});
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Clears the registration made in onCreate before the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		IconStyle app = (IconStyle) getApplication();
		if(app != null){
			app.setIconStyleFacade(null);
		}
		
		super.onDestroy();
	}
	
	/**
	 * Counts as changed when the background flag differs from its initial value, or when the flag
	 * is on both times and the shape or opacity differs. Example: opened with the background on
	 * and opacity 80, moving to 60 returns true; with the background off both times, a changed
	 * shape is ignored.
	 */
	private boolean isAnythingChanged(){
		boolean ret = false;
		
		//Check background option
		if(mbIconStyleBgOption != mbInitialBackgroundEnabled){
			ret = true;
		}else{ //Only when background is enabled.
			if(mbIconStyleBgOption){
				if(mIconStyleShapeIndex != mInitialShapeIndex 
						|| mIconStyleOpacity != mInitialOpacity){
					ret = true;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Every item other than reset, such as the home button, is treated as leaving: with changes it
	 * asks whether to apply; otherwise it finishes with RESULT_CANCELED.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		if(id == R.id.menu_item_reset){
			reset();		
		}else{
			if(isAnythingChanged()){
				showDialog(SOMETHING_CHANGED);
			}else{
				Intent result = new Intent();
				setResult(RESULT_CANCELED, result);
				finish();
			}
		}
		return true;
	}
	
	/**
	 * Back works like leaving through the action bar and prompts only when isAnythingChanged is
	 * true.
	 */
	@Override
	public void onBackPressed() {
		if(isAnythingChanged()){
			showDialog(SOMETHING_CHANGED);
		}else{
			Intent result = new Intent();
			setResult(RESULT_CANCELED, result);
			finish();
		}
	}
	
	/**
	 * Built once per id by the activity's managed dialogs and reused on later showDialog calls. No
	 * finishes with RESULT_CANCELED, Yes saves and finishes, and cancelling only dismisses the
	 * dialog, so the user stays on the screen.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if(id == SOMETHING_CHANGED){
			AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.icon_style)
				.setMessage(R.string.apply_changes)
				.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.cancel();
						Intent result = new Intent();
						setResult(RESULT_CANCELED, result);
						finish();
						
					}
				})
				.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						saveAndSetResult();
						finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.cancel();
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog,
										 int keyCode,
										 KeyEvent event) {
						// The back key is acted on when it is released; returning false still lets
						// the dialog's default key handling run.
						if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
							dialog.cancel();
						}
						return false;
					}
					
				}).create();
			
			return dialog;
		}
		
		return null;
	}
	
	/**
	 * Two paths. When launched from the icon style screen, the settings and the include flag go
	 * back as a RESULT_OK result and nothing is stored here. Otherwise the settings are saved and
	 * announced by broadcast. The include flag is false when the checkbox is missing.
	 */
	private void saveAndSetResult(){
		boolean bChecked = false;
		
		if(mIncludeCheckBox != null){
			bChecked = mIncludeCheckBox.isChecked();
		}
		
		if(mbEnterFromIconStyle){ //send result back to iconstyle
			Intent result = new Intent();
			result.putExtra(IconStyle.EXTRA_BACKGROUND, mbIconStyleBgOption);
			result.putExtra(IconStyle.EXTRA_SHAPE, mIconStyleShapeIndex);
			result.putExtra(IconStyle.EXTRA_OPACITY, mIconStyleOpacity);
			result.putExtra(IconStyle.EXTRA_INCLUDE_MYSELF, bChecked);
			
			setResult(RESULT_OK, result);
			
		}else{ //send intent to Home including broadcast to applications
			// A restart is requested when the facade style was not the active package, when the
			// application reports the current package as updated, or when the relevant settings
			// differ from the stored ones (the flag, or shape or opacity while the background is
			// on).
			boolean bRestart = false;
			
			IconStyle app = (IconStyle) getApplication();

			boolean currentPackageUpdated = app.isCurrentPackageUpdated();
			
			String iconPackage = SystemProperties.get(IconStyle.PERSIST_ICONPACKAGE, IconStyle.ICON_STYLE_DEFAULT);
			
			boolean packageChanged;
			if( IconStyle.ICON_STYLE_FACADE.equals(iconPackage)){
				packageChanged = false;
			}else{
				packageChanged = true;
			}
			
			boolean bgOption;
			int shapeIndex;
			int opacity;
			
			// The stored values are read before saveFacadePreferences below overwrites them; in
			// the reverse order the comparison would always find them equal.
			bgOption = app.readFacadeUseBg(this);
			shapeIndex = app.readFacadeShape(this);
			opacity = app.readFacadeOpacity(this);
			
			if( packageChanged || currentPackageUpdated ){
				bRestart = true;
			}else{						
				if(mbIconStyleBgOption != bgOption){
					bRestart = true;
				}else{ //Only when background is enabled.
					if(mbIconStyleBgOption){
						if(mIconStyleShapeIndex != shapeIndex 
								|| mIconStyleOpacity != opacity){
							bRestart = true;
						}
					}
				}
			}
			
			// Saved whether or not a restart is requested.
			app.saveFacadePreferences(this, mbIconStyleBgOption, mIconStyleShapeIndex, mIconStyleOpacity);
			
			//send broadcast
			Intent intent = new Intent();
			intent.putExtra(IconStyle.TAG_ICONSTYLE_PACKAGE, IconStyle.ICON_STYLE_FACADE);
			intent.putExtra(IconStyle.TAG_RESTART_HOME_SCREEN, bRestart);
			intent.putExtra(IconStyle.TAG_CHANGE_ALL_ICONS, bChecked);
			// FLAG_INCLUDE_STOPPED_PACKAGES also delivers the broadcast to apps in the stopped
			// state, such as those not launched since install or force stop.
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

			intent.putExtra(IconStyle.TAG_ICONSTYLE_BG_OPTION, mbIconStyleBgOption );
			intent.putExtra(IconStyle.TAG_ICONSTYLE_SHAPE, mIconStyleShapeIndex);
			intent.putExtra(IconStyle.TAG_ICONSTYLE_OPACITY, mIconStyleOpacity);
			
			intent.setAction(IconStyle.ACTION_APPLY_ICON_STYLE);
			
			sendBroadcast(intent);
		}
	}
	/**
	 * Dispatches on the clicked view's id; a null view returns at once.
	 */
	@Override
	public void onClick(View v) {
		
		int id = INVALID_ID;
		if(v != null){
			id = v.getId();
		}else{
			return;
		}
		
		switch(id){
		case R.id.background_onoff_group:
			// toggle also fires the switch's onCheckedChanged, so the update that follows repeats
			// that work with the same value.
			mBackgroundSwitch.toggle();
			mbIconStyleBgOption = mBackgroundSwitch.isChecked();
			setBgOptionsEnabled(mbIconStyleBgOption);
			if(mBackgroundOpacityValue != null){
				mBackgroundOpacityValue.setVisibility(View.INVISIBLE);
			}
			break;
			
		case R.id.background_shape_1:
		case R.id.background_shape_2:
		case R.id.background_shape_3: 
		case R.id.background_shape_4:
		case R.id.background_shape_5:
		case R.id.background_shape_6:
			// Relies on the six shape ids being consecutive, so the difference is an index from 0
			// to 5. applyPreviewBackground stores the index before setSelectedShape reads it, so
			// this order is needed.
			applyPreviewBackground(id - R.id.background_shape_1);
			setSelectedShape();
			break;
			
		case R.id.include_checkbox_group:
			// Tapping the row toggles the checkbox; its state is read only in saveAndSetResult.
			mIncludeCheckBox.toggle();
			break;
		case R.id.apply:
			// Apply saves and finishes without checking isAnythingChanged.
			saveAndSetResult();
			finish();
			break;
		case R.id.cancel:
			{
				Intent result = new Intent();
				setResult(RESULT_CANCELED, result);
				finish();
			}
			
			break;
		}
	}
	
	/**
	 * Stores index as the chosen shape even when the background is off, so the choice survives
	 * toggling. The local index is forced to -1 when the flag is off, which gives the labels
	 * full-size icons and clears the frames. Otherwise the labels get the 70% icons and index 0 to
	 * 5 picks the frame; any other index also clears the frames.
	 */
	private void applyPreviewBackground(int index){
		mIconStyleShapeIndex = index;
		
		Drawable bg = null;
		
		if(!mbIconStyleBgOption){
			index = -1;
		}
		
		if( index == -1){
			setCompoundIcon(mShortcutLabel1, mPreviewIcon1);
			setCompoundIcon(mShortcutLabel2, mPreviewIcon2);
			setCompoundIcon(mShortcutLabel3, mPreviewIcon3);
		}else{
			setCompoundIcon(mShortcutLabel1, mPreviewIcon1Scaled);
			setCompoundIcon(mShortcutLabel2, mPreviewIcon2Scaled);
			setCompoundIcon(mShortcutLabel3, mPreviewIcon3Scaled);
		}
		
		switch(index){
		case 0: 
			bg = mAppsIconFrame1; 
			break;
		case 1: 
			bg = mAppsIconFrame2; 
			break;
		case 2: 
			bg = mAppsIconFrame3; 
			break;
		case 3: 
			bg = mAppsIconFrame4; 
			break;
		case 4: 
			bg = mAppsIconFrame5; 
			break;
		case 5: 
			bg = mAppsIconFrame6; 
			break;
		case -1: 
		default:
			mShortcutBg1.setImageDrawable(null);
			mShortcutBg2.setImageDrawable(null);
			mShortcutBg3.setImageDrawable(null);
			return;
		}
		
		if(bg != null){
			Bitmap bmp = null;
			// One bitmap made from the frame is shared by all three views, and the frame must be a
			// BitmapDrawable for the cast. A null frame leaves the views with whatever images they
			// already had.
			bmp = Bitmap.createBitmap(((BitmapDrawable)bg).getBitmap());
			mShortcutBg1.setImageBitmap(bmp);
			mShortcutBg2.setImageBitmap(bmp);
			mShortcutBg3.setImageBitmap(bmp);
		}
		
		return;
	}
		
	/**
	 * Blends source over target by the source alpha, channel by channel, with integer division.
	 * Example: source red 200 at alpha 128 over target red 100 gives 200 * 128 / 255 = 100 plus
	 * 100 * 127 / 255 = 49, so 149. The result keeps the larger of the two alphas, and a fully
	 * transparent target takes the source pixel unchanged.
	 */
	private int mergePixel(int Source, int Target, int colorSourceAlpha) {

		int sourceColorRed = 0;
		int sourceColorGreen = 0;
		int sourceColorBlue = 0;
		
		int targetColorRed = 0;
		int targetColorGreen = 0;
		int targetColorBlue = 0;
		
		int dstColorRed = 0;
		int dstColorGreen = 0;
		int dstColorBlue = 0;
		
		int targetAlpha = 0;
		int dstColor = 0;
		
		targetAlpha = Color.alpha(Target);
		
		// pixel convert
		if(targetAlpha != 0) {
			sourceColorRed = Color.red(Source);
			sourceColorGreen = Color.green(Source);
			sourceColorBlue = Color.blue(Source);
			
			targetColorRed = Color.red(Target);
			targetColorGreen = Color.green(Target);
			targetColorBlue = Color.blue(Target);
			
			dstColorRed = ((sourceColorRed * colorSourceAlpha) / 255) + ((targetColorRed * (255 - colorSourceAlpha)) / 255);
			dstColorGreen = ((sourceColorGreen * colorSourceAlpha) / 255) + ((targetColorGreen * (255 - colorSourceAlpha)) / 255);
			dstColorBlue = ((sourceColorBlue * colorSourceAlpha) / 255) + ((targetColorBlue * (255 - colorSourceAlpha)) / 255);

			if(colorSourceAlpha > targetAlpha) { 
				dstColor = Color.argb(colorSourceAlpha,
						dstColorRed, dstColorGreen, dstColorBlue);
			} else {
				dstColor = Color.argb(targetAlpha,
						dstColorRed, dstColorGreen, dstColorBlue);
			}
		} else {
			dstColor = Source;
		}

		return dstColor;
	}
	
	/**
	 * Cuts a centred piece of the static wallpaper the size of the preview area. It returns null
	 * for a live wallpaper (non-null getWallpaperInfo), a zero size, a wallpaper smaller than the
	 * area on either axis, or any exception, including a null wallpaper bitmap. Example: a 1080 by
	 * 1920 wallpaper and a 720 by 300 area give offsets 180 and 810.
	 */
	private Drawable cropIconPreviewAreaBG(int cropWidth, int cropHeight) {
		
		boolean usePreloadColor = false;
		WallpaperManager wm = null;
		Drawable rtnDrawable = null;
		Bitmap BgBitmap = null;
		Bitmap preloadBitmap = null;
		
		wm = WallpaperManager.getInstance(getBaseContext());
		
		if( wm == null || wm.getWallpaperInfo() != null ){
			usePreloadColor = true;
		}else if(cropWidth == 0 || cropHeight == 0) {
			usePreloadColor = true;
		}else {
			//get image of the current static wallpaper
			preloadBitmap = wm.getBitmap();

			try{
				int preloadWidth = preloadBitmap.getWidth();
				int preloadHeight = preloadBitmap.getHeight();
				
				int offsetX = (preloadWidth - cropWidth)/2;
				int offsetY = (preloadHeight - cropHeight)/2;
				
				if((offsetX < 0) || (offsetY < 0)){
					usePreloadColor = true;
				}else{
					BgBitmap = cropBitmap(preloadBitmap, offsetX, offsetY, cropWidth, cropHeight);
				}
			}catch (Exception exception){
				usePreloadColor = true;
			}
		}
		
		if(usePreloadColor){
			rtnDrawable = null;
		}else{
			rtnDrawable = new FastBitmapDrawable(BgBitmap);
		}

		// The full wallpaper bitmap is needed only for the crop, so it is recycled and the
		// manager's loaded copy is released once the crop has been taken.
		if(preloadBitmap != null){
			preloadBitmap.recycle();
			wm.forgetLoadedWallpaper();
			preloadBitmap = null;
		}
		
		return rtnDrawable;
	}
	
	/**
     * Returns a bitmap of the given size cut from the drawable at the given offset,
     * or null if the size is not positive or the bitmap could not be created.
     */
    public static Bitmap convertDrawable2Bitmap(Drawable drawable, int offsetX, int offsetY, int cropWidth, int cropHeight) {
        Bitmap bitmap = null;

        // Do not render invisible objects or widgets
        if(cropWidth > 0 && cropHeight > 0) {
        	
        	// Negative offsets are clamped to 0 rather than rejected.
        	if(offsetX < 0) {
        		offsetX = 0;
        	}
        	
        	if(offsetY < 0) {
        		offsetY = 0;
        	}
        	
	        try {
	            if (drawable instanceof BitmapDrawable) {
	                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
	                Bitmap temp = bitmapDrawable.getBitmap();
	                
	                // When the crop covers the whole bitmap, a mutable copy is returned instead of
	                // the drawable's own bitmap.
	                if((offsetX == 0) && (offsetY == 0) && 
	            			(drawable.getIntrinsicWidth() == cropWidth) && (drawable.getIntrinsicHeight() == cropHeight)) {
	                	bitmap = temp.copy(temp.getConfig(), true);
	                } else {
		                // Takes the region at the offset with the crop size; a region that reaches
		                // past the bitmap edge throws, which is caught below and gives null.
		                bitmap = Bitmap.createBitmap(temp, offsetX, offsetY, cropWidth, cropHeight);
	                }
	            } else {
	                bitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
	                Canvas canvas = new Canvas(bitmap);
	                // Drawn at its own size (the crop's where it has none), shifted by the offset.
	                int width = drawable.getIntrinsicWidth();
	                int height = drawable.getIntrinsicHeight();
	                drawable.setBounds(-offsetX, -offsetY, (width > 0) ? width - offsetX : cropWidth,
	                		(height > 0) ? height - offsetY : cropHeight);
	                drawable.draw(canvas);
	            }
	        } catch (Exception e) {
	        	Log.d(TAG, "convertDrawable2Bitmap() Exception e = " + e);
	            bitmap = null;
	        }
        }

        return bitmap;
    }
    
    /**
     * Uses the same clamping and whole-bitmap copy as convertDrawable2Bitmap, applied to a bitmap.
     * It returns null for a non-positive size or when the crop does not fit, logging the
     * exception. Example: a 100 by 100 bitmap, offset 10 and 20, size 50 by 50 gives the square
     * from (10, 20) to (60, 70).
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int offsetX, int offsetY, int cropWidth, int cropHeight) {

    	Bitmap croppedBitmap = null;
        // Do not render invisible objects or widgets
        try {
        	if(cropWidth > 0 && cropHeight > 0) {
        		if(offsetX < 0) {
        			offsetX = 0;
        		}
        		 
        		if(offsetY < 0) {
        			offsetY = 0;
        		}

        		if((offsetX == 0) && (offsetY == 0) && 
        				(bitmap.getWidth() == cropWidth) && (bitmap.getHeight() == cropHeight)) {
        			croppedBitmap =  bitmap.copy(bitmap.getConfig(), true);
        		} else {
        			croppedBitmap = Bitmap.createBitmap(bitmap, offsetX, offsetY, cropWidth, cropHeight);
        		}
        	}
        } catch (Exception e) {
        	Log.d(TAG, "cropBitmap() Exception e = " + e);
        }
        
        return croppedBitmap;
    }
    
    /**
     * Defaults to merging into a copy, so the passed target is left unchanged.
     */
    public Bitmap mergeBitmapAndBitmap(Bitmap colorSourceBitmap, 
    								   Bitmap targetBitmap,
    								   int offsetX, int offsetY) {
    	return mergeBitmapAndBitmap(colorSourceBitmap, targetBitmap, offsetX, offsetY, true);
    }
    
    /**
     * Draws colorSourceBitmap onto the target at the offset, pixel by pixel. With
     * allowTargetRecycle true the result is a mutable copy of the target; with false the target
     * itself is written and must be mutable. Pixels are always read from the passed target, so in
     * copy mode earlier writes never feed later reads. Fully transparent source pixels leave the
     * target pixel as it is.
     */
    public Bitmap mergeBitmapAndBitmap(Bitmap colorSourceBitmap, 
    								   Bitmap targetBitmap,
    								   int offsetX, int offsetY,
    								   boolean allowTargetRecycle) {
    	
    	Bitmap rtnTargetBitmap = null;
		
    	int targetWidth = targetBitmap.getWidth();
    	int targetHeight = targetBitmap.getHeight();
    	
    	if(allowTargetRecycle){
    		rtnTargetBitmap = targetBitmap.copy(targetBitmap.getConfig(), true);
    	}else{
    		rtnTargetBitmap = targetBitmap;
    	}
    	
    	// A failed copy gives null, and then null is returned without merging.
    	if(rtnTargetBitmap != null){
    		int colorWidth = colorSourceBitmap.getWidth();
    		int colorHeight = colorSourceBitmap.getHeight();

    		for(int x = 0; x < colorWidth; x++) {
    			for(int y = 0; y < colorHeight; y++) {
    				int sourceColor = colorSourceBitmap.getPixel(x, y);
    				int targetColor = targetBitmap.getPixel(x + offsetX, y + offsetY);

    				int sourceColorAlpha = Color.alpha(sourceColor);   
    				int targetColorAlpha = Color.alpha(targetColor);

    				int dstColor = 0;

    				// Source pixel is more opaque than the target: take the source pixel
    				if( (targetColorAlpha - sourceColorAlpha) < 0) {
    					dstColor = sourceColor;
    					dstColor = dstColor | 0x0000000f;
    					rtnTargetBitmap.setPixel(x + offsetX, y + offsetY, dstColor);  
    				}  else if( sourceColorAlpha >= 255 ) {
    					dstColor = sourceColor;
    					dstColor = dstColor | 0x0000000f;
    					rtnTargetBitmap.setPixel(x + offsetX, y + offsetY, dstColor);  
    				} else if( sourceColorAlpha > 0 ) { 
    					if(targetWidth > (x + offsetX) && targetHeight > (y + offsetY)) { // Make sure the targetBitmap is big enough!
    						dstColor = mergePixel(sourceColor, targetColor, sourceColorAlpha);
    						rtnTargetBitmap.setPixel(x + offsetX, y + offsetY, dstColor);
    					} else {
    						Log.w(TAG, "mergeBitmapAndBitmap()  Target size wrong "
    								+ " targetWidth: " + targetWidth
    								+ " offsetX " + offsetX
    								+ " x " + x
    								+ " offsetY= " + offsetY
    								+ " y " + y
    								);
    					}
    				}
    			}
    		}
    	}
        return rtnTargetBitmap;
    }
    
    /**
     * Finishes with RESULT_CANCELED only when the application's agent reports isEnteredFromHome as
     * true; with no application or agent, or when it reports false, the activity stays open.
     */
    public void forceFinishActivity(){
    	boolean enterFromHome = false;
    	
		IconStyle app = (IconStyle) getApplication();
		if(app != null && app.getIconStyleAgent() != null){
			enterFromHome = app.getIconStyleAgent().isEnteredFromHome();
		}
    	
    	Log.i(TAG,"forceFinishActivity() enterFromHome=" + enterFromHome);
    	
    	if(enterFromHome){
        	Intent result = new Intent();
    		setResult(RESULT_CANCELED, result);
			finish();
    	}
    }
}
