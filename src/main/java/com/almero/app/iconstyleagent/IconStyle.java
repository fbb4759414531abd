/*
 * Serves as the application object and as the shared home for constants used across the app:
 * intent actions and extras, package names, preference keys, text-size codes and supported version
 * numbers. It also holds process-wide state: a weak reference to the provider, the agent and
 * facade instances, and two flags about installed or updated style packages. onCreate calls
 * initIconStyleList, which picks the built-in style list and default style for the device model.
 * Facade settings are stored in a private SharedPreferences file that is opened on the first read
 * or write. Static helpers classify a package as built-in or downloaded, read a style's display
 * title, check this app's version and detect whether Home Settings is running.
 */
package com.almero.app.iconstyleagent;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IconStyle extends Application {
    static final String AUTHORITY = "com.almero.launcher3.settings";
    static final String TABLE_FAVORITES = "favorites";

    static final String DOWNLOAD_PACKAGE = "download_package";
    static final String FRAME_INDEX = "frame_index";
    static final String CROP_DBID = "crop_dbid";
    static final String CUSTOMIZED_TITLE = "customized_title";
    static final String CUSTOMIZED_ICON = "customizedIcon";
    static final int TEXT_SIZE_LARGE = 2;
    static final int TEXT_SIZE_NORMAL = 1;
    static final int TEXT_SIZE_SMALL = 0;
    static final float ICON_STYLE_SUPPORT_VERSION = 1.0f;
    static final float APPS_PLAY_SUPPORT_VERSION = 1.2f;
    static final String ICON_STYLE_VEGA_PREFIX = "com.almero.vegaicontheme";
    static final String ICON_STYLE_MODERN = "com.almero.vegaicontheme.modern";
    static final String ICON_STYLE_LIMITED = "com.almero.vegaicontheme.limited";
    static final String ICON_STYLE_MIROO = "com.almero.vegaicontheme.miroo";
    static final String ICON_STYLE_UNIQUE = "com.almero.vegaicontheme.unique";
    static final String ICON_STYLE_TEXT = "com.almero.vegaicontheme.text";
    static final String ICON_STYLE_FACADE= "com.almero.vegaicontheme.facade";
    static final String ACTION_APPLY_ICON_STYLE = "com.almero.launcher2.action.APPLY_ICON_STYLE";
    static final String ACTION_RESULT_ICON_STYLE = "com.almero.launcher2.action.RESULT_ICON_STYLE";
    static final String ACTION_LAUNCH_ICON_STYLE = "com.almero.app.iconstyleagent.action.VEGA_ICON_STYLE";
    static final String ACTION_LAUNCH_FACADE_EDIT = "com.almero.app.iconstyleagent.action.FACADE_STYLE_EDIT";
    static final String EXTRA_INCLUDE_MYSELF = "include_myself";
    static final String EXTRA_ENTER_FROM_ICONSTYLE = "enter_from_iconstyle";
    static final String EXTRA_ENTER_FROM_HOME = "enter_from_home";
    static final String EXTRA_SHOW_DOWNLOAD_TAB = "show_download_tab";
    
    static final boolean FEATURE_SET_WALLPAPER = true;
    static final String ACTION_APPLY_WALLPAPER = "android.intent.action.ALMERO_SET_WALLPAPER_REQUEST";
    static final String PARAMETER_NOTIFY = "notify";
    
    static final String ACTION_HOME_DATA_CLEARED = "com.almero.app.iconstyleagent.action.HOME_DATA_CLEARED";
    static final String APPS_PLAY_PACKAGENAME = "com.almero.app.appsplay";

    /**
     * Not final: initIconStyleList overwrites it to match the model, so MODERN holds only until
     * that runs.
     */
    static String ICON_STYLE_DEFAULT = ICON_STYLE_MODERN; 
    /**
     * Filled only by initIconStyleList, which copies one of the three arrays below into it.
     */
    static final ArrayList<String> ICON_STYLE_VEGA_LIST = new ArrayList<String>();
    
    /**
     * In each array the first entry is the style that initIconStyleList sets as the default for
     * that model group, e.g. MODERN here, UNIQUE for EF60 and FACADE for EF63.
     */
    static final String[] EF56_EF59_List = {
        ICON_STYLE_MODERN,
        ICON_STYLE_LIMITED,
        ICON_STYLE_MIROO
    };
    static final String[] EF60_List = {
        ICON_STYLE_UNIQUE,
        ICON_STYLE_MODERN,
        ICON_STYLE_MIROO,
        ICON_STYLE_LIMITED
    };
    static final String[] EF63_List = {
        ICON_STYLE_FACADE,
        ICON_STYLE_UNIQUE,
        ICON_STYLE_LIMITED,
        ICON_STYLE_MIROO
    };
    
    /**
     * Values returned by getIconStyleType; built-in styles are recognised by the shared package
     * prefix.
     */
    static final int ICON_STYLE_TYPE_VEGA = 0;
    static final int ICON_STYLE_TYPE_DOWNLOAD = 1;
    
    /* Home (para HomeSettings) Application info */
    static final String HOME_PACKAGENAME = "com.almero.launcher3";
    private static final String HOME_SETTINGS = "com.almero.launcher3.HomeSettings";
    
    static final String TAG_CHANGE_ALL_ICONS         = "changeallicons";
    static final String TAG_ICONSTYLE_PACKAGE        = "iconstylepackage";
    static final String TAG_ICONSTYLE_SHAPE          = "iconstyleshape";
    static final String TAG_ICONSTYLE_OPACITY        = "iconstyleopacity"; 
    static final String TAG_ICONSTYLE_BG_OPTION      = "iconstylebgoption";
    static final String TAG_ICONSTYLE_SHADOW         = "iconstyleshadow";
    static final String TAG_ICONSTYLE_TEXTSIZE       = "iconstyletextsize";
    static final String TAG_ICONSTYLE_TEXTCOLOR      = "iconstyletextcolor";
    static final String TAG_ICONSTYLE_TYPE           = "iconstyletype";
    static final String TAG_ICONSTYLE_INDEX          = "iconstyleindex";
    static final String TAG_RESTART_HOME_SCREEN      = "restarthomescreen";
    
    static final String EXTRA_PACKAGE_NAME = "package_name";
    static final String EXTRA_BACKGROUND = "background";
    static final String EXTRA_OPACITY = "opacity";
    static final String EXTRA_TEXTCOLOR = "textcolor";
    static final String EXTRA_TEXTSIZE = "textsize";
    static final String EXTRA_SHADOW = "shadow";
    static final String EXTRA_SHAPE = "shape";
    
    static final String EXTRA_USE_BLACK_THEME = "useBlackTheme";
    static final String EXTRA_USE_WHITE_THEME = "useWhiteTheme";
    static final String EXTRA_USE_BLUE_THEME = "seBlueTheme";
    static final String EXTRA_USE_TRANSPARENT_STATUSBAR = "mbUseTransparentStatusbar";

    static final String PERSIST_ICONPACKAGE = "persist.launcher2.iconpackage";
    static final String PERSIST_ICONPACKAGE_SETUP = "persist.launcher2.iconsetup";
     
    static final boolean LOGD = false;
    private static final String TAG = "IconStyle";

    static final int HOME_VERSION_MAJOR = 4;
    static final int HOME_VERSION_MINOR = 2;
    static final int HOME_VERSION_FUNCTION = 1;
    static final int HOME_VERSION_BUILD = 6;
    
    /**
     * Plain flags that other components set and read through the accessors below; nothing here
     * resets them except setNewItemInstalled(false).
     */
    private boolean mNewItemInstalled = false;
    private boolean mCurrentPackageUpdated = false;
    
    /**
     * Held weakly, so once the provider is released get() returns null and callers of
     * getIconStyleProvider must allow for that.
     */
    private WeakReference<IconStyleProvider> mIconStyleProvider;
    
    private IconStyleAgent mIconStyleAgent;
    
    private IconStyleFacade mIconStyleFacade;
    
    private SharedPreferences mIconStylePreferences = null;
    
    /**
     * Name of the private preferences file; the three keys below store the facade background flag,
     * shape index and background opacity.
     */
    private final String PREFERENCES = "IconStylePreferences";    
    private final String TAG_FACADE_USE_BG = "facade_use_bg";
    private final String TAG_FACADE_SHAPE_INDEX = "facade_shape_index";
    private final String TAG_FACADE_BG_OPACITY = "facade_bg_opacity";
    
    /**
     * Defaults returned by the read methods when nothing has been saved, and written back by
     * clearFacadePreferences; -1 means no shape chosen.
     */
    static final int DEFAULT_FACADE_SHAPE_INDEX = -1;
    static final int DEFAULT_FACADE_OPACITY = 100;
    static final boolean DEFAULT_FACADE_USE_BG = false;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Starts with no agent; one is attached later through setIconStyleAgent.
        mIconStyleAgent = null;
        
        initIconStyleList();
    }
    
    static void initIconStyleList() {
        final String[] iconList;
        
        /// check model platform
        if( Model.isOver(Model.EF63) ) {
            iconList = EF63_List;
            ICON_STYLE_DEFAULT = ICON_STYLE_FACADE;
        } else if( Model.isOver(Model.EF60) ){
            iconList = EF60_List;
            ICON_STYLE_DEFAULT = ICON_STYLE_UNIQUE;
        } else {
            iconList = EF56_EF59_List;
            ICON_STYLE_DEFAULT = ICON_STYLE_MODERN;
        }
        
        // Clearing first keeps repeated calls from appending the same styles twice.
        ICON_STYLE_VEGA_LIST.clear();
        for( int i=0; i<iconList.length; ++i ) {
            ICON_STYLE_VEGA_LIST.add(iconList[i]);
        }
    }
    
    public void setIconStyleProvider( IconStyleProvider myProvider) {
        this.mIconStyleProvider = new WeakReference<IconStyleProvider>(myProvider);
    }
    
    public IconStyleProvider getIconStyleProvider() {
        // setIconStyleProvider must have been called first, otherwise the reference itself is
        // still null.
        return mIconStyleProvider.get();
    }
    
    public static int getIconStyleType( String packageName ){
    	// For example, "com.almero.vegaicontheme.miroo" gives ICON_STYLE_TYPE_VEGA. A null name or
    	// any other package gives ICON_STYLE_TYPE_DOWNLOAD.
    	return (packageName!=null && packageName.startsWith(ICON_STYLE_VEGA_PREFIX))? ICON_STYLE_TYPE_VEGA : ICON_STYLE_TYPE_DOWNLOAD;
    }
    
    public boolean getNewItemInstalled() {
        return mNewItemInstalled;
    }
    
    public void setNewItemInstalled( boolean flag ) {
        mNewItemInstalled = flag;
    }
    
    public boolean isCurrentPackageUpdated() {
        return mCurrentPackageUpdated;
    }
    
    public void setCurrentPackageUpdated() {
        mCurrentPackageUpdated = true;
    }
    
    public static boolean checkVersion(Context context)
    {
        boolean isSupported = false;
        try
        {
            // Reads the version of this application's own package, not of a style package.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String verName = packageInfo.versionName;
            
            // Names shorter than three characters are not parsed and count as unsupported.
            if(verName != null && verName.length() >= 3)
            {
                // Only the first three characters are compared. For example, "1.2.5" becomes 1.2,
                // which is at least 1.0 and so supported, while "0.9.1" becomes 0.9 and is logged
                // as unsupported.
                float versionUsed = Float.parseFloat(verName.substring(0, 3));
                int compResult = Float.compare(versionUsed, ICON_STYLE_SUPPORT_VERSION); 
                if(compResult >= 0)
                {
                    isSupported = true;
                }
                else
                {
                    Log.w(TAG, "checkVersion(): This version of IconStyle doesn't support download icon style package. version=" + versionUsed);
                }
            }
        }
        catch(PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "checkVersion(): Error - " + e);
        }
        
        return isSupported;
    }
    
    public void setIconStyleAgent(IconStyleAgent instance)
    {
        mIconStyleAgent = instance;
    }
    
    public IconStyleAgent getIconStyleAgent()
    {
        return mIconStyleAgent;
    }
    
    public void setIconStyleFacade(IconStyleFacade instance) {
        mIconStyleFacade = instance;
    }
    
    public IconStyleFacade getIconStyleFacade() {
        return mIconStyleFacade;
    }
    
    public static String getIconStyleName( Context context, String package_name ) {
    	// Returns an empty string whenever the title cannot be read.
    	String value = "";
    	
    	if( package_name!=null && package_name.length()>=1 ) {
            try {
    			PackageManager pm = context.getPackageManager();
    			Resources resources = pm.getResourcesForApplication( package_name );
    			// The title comes from the style package's own "theme_title" string resource. If
    			// it is missing, getIdentifier yields 0 and getText throws, which the catch turns
    			// into a warning while the value stays empty.
    			int id = resources.getIdentifier( "theme_title", "string", package_name );
    			value = resources.getText(id).toString();
    		} catch( Exception e ) {
                Log.w( TAG, "getIconStyleName(" +package_name + ") : got Error - " + e );
    		}
    	} else {
            Log.w( TAG, "getIconStyleName(): Error for package name ["+package_name+"]" );
    	}
    	
    	return value;
    }
    
    private void loadPreferences(Context context) {
        // The preferences object is created once and then reused by every read and save method.
        if(mIconStylePreferences == null) {
            mIconStylePreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        }
    }
    
    public void clearFacadePreferences(Context ctx) {
        // Resets all three facade settings by saving their defaults, rather than by removing the
        // keys.
        saveFacadePreferences(ctx, DEFAULT_FACADE_USE_BG, DEFAULT_FACADE_SHAPE_INDEX, DEFAULT_FACADE_OPACITY);
    }
    
    public boolean readFacadeUseBg(Context context) {
        loadPreferences(context);
        return mIconStylePreferences.getBoolean(TAG_FACADE_USE_BG, DEFAULT_FACADE_USE_BG);
    }
    
    public int readFacadeShape(Context context) {
        loadPreferences(context);
        return mIconStylePreferences.getInt(TAG_FACADE_SHAPE_INDEX, DEFAULT_FACADE_SHAPE_INDEX);
    }
    
    public int readFacadeOpacity(Context context) {
        loadPreferences(context);
        return mIconStylePreferences.getInt(TAG_FACADE_BG_OPACITY, DEFAULT_FACADE_OPACITY);
    }

    public void saveFacadePreferences(Context context, boolean useBG, int iconShape, int bgOpacity) {
        loadPreferences(context);
        SharedPreferences.Editor ed = mIconStylePreferences.edit();
        ed.putBoolean(TAG_FACADE_USE_BG, useBG);
        ed.putInt(TAG_FACADE_SHAPE_INDEX, iconShape);
        ed.putInt(TAG_FACADE_BG_OPACITY, bgOpacity);
        // commit writes the values synchronously before returning, so a read that follows at once
        // sees the new values.
        ed.commit();
    }
    
    /**
     * Works in two stages: it first requires a running process named after the Home package, and
     * only then searches the tasks. It returns true only when a task's top activity is the Home
     * Settings class, and false for a null context.
     */
    public static boolean isHomeSettingsAlive(Context ctx) {
        boolean ret = false;
        if(ctx != null) {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            Iterator<ActivityManager.RunningAppProcessInfo> itor = processes.iterator();

            // First check that the Home process is running at all
            while(itor.hasNext()) {
                ActivityManager.RunningAppProcessInfo ar = itor.next();
                if(HOME_PACKAGENAME.equals(ar.processName)) {
                    ret = true;
                    break;
                }
            }
            
            // Without the Home process, Home Settings cannot be on top, so the task scan is
            // skipped.
            if(!ret) {
                Log.d(TAG, "isHomeSettingsAlive(): case 1. returns " + ret);
                return ret;
            }
            
            ret = false;
            
            // Then look for Home Settings as the top activity of any task
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
            Iterator<ActivityManager.RunningTaskInfo> itor2 = tasks.iterator();
            while(itor2.hasNext()) {
                ActivityManager.RunningTaskInfo task = itor2.next();
                ComponentName cn = null;
                if(task != null) cn = task.topActivity;
                // Null tasks and tasks without a top activity compare against null, so they never
                // match.
                if(HOME_SETTINGS.equals(cn != null ? cn.getClassName() : null)) { 
                    ret = true;
                    break;
                }
            }
            return ret;
        } else {
            Log.e(TAG, "isHomeSettingsAlive(): Context is NULL!");
            return false;
        }
    }
}
