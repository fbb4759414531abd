/*
 * Handles three broadcasts for icon styles. A registration request from a style package is checked
 * with IconStyle.checkVersion, recorded in IconStyleProvider if new, optionally applied, and
 * always answered with a response broadcast that carries a 0/1 result. A theme change maps an
 * index to one of three built-in packages and applies it, but only from the setup wizard or when
 * IconStyle.HOME_PACKAGENAME has a preferred home activity. An exit request finishes the facade
 * and agent activities. Each onReceive stores its context in mContext for the helpers.
 */
package com.almero.app.iconstyleagent;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.SystemProperties;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class InstallIconStyleReceiver extends BroadcastReceiver {

    
    private static final String TAG = "InstallIconStyleReceiver";
    private static final boolean LOGD = false;

    /**
     * Set at the start of each onReceive; every helper below reads it, so they can only run after
     * that.
     */
    private Context mContext;

    // Action Type
    final String ICON_STYLE_INSTALL_REQUEST   = "android.intent.action.ALMERO_ICONPACK_REGIST_REQUEST";    
    // From
    final String EXTRA_PACKAGE_NAME      = "package_name";
    /**
     * Request extras: the style package, whether to apply it now, and whether the apply covers all
     * icons, which becomes TAG_CHANGE_ALL_ICONS.
     */
    final String EXTRA_APPLY_REQUEST     = "apply_request";
    final String EXTRA_INCLUDE_MYSELF    = "include_myself";
    // To
    final String ICON_STYLE_INSTALL_RESPONSE  = "android.intent.action.ALMERO_ICONPACK_REGIST_RESPONSE";    
    /**
     * Response extras: the echoed package name and RESULT_FAIL or RESULT_OK.
     */
    final String EXTRA_RESULT      = "result";
    final int    RESULT_FAIL      = 0;
    final int    RESULT_OK        = 1;

    // Action Type
    final String ICON_STYLE_EXIT_REQUEST     = "com.almero.app.iconstyleagent.action.EXIT_ICON_STYLE";    

    // Action type
    final String ACTION_THEME_CHANGE = "android.intent.action.MOBILE_THEME_SET_CHANGED";
    // From
    final String EXTRA_THEME_TYPE = "theme_type";
    /**
     * add_custom feeds the same all-icons flag that include_myself does for registration requests.
     */
    final String EXTRA_THEME_INCLUDE_ICONMYSELF = "add_custom";
    /**
     * When true, the change skips the home check and the package is also written to
     * PERSIST_ICONPACKAGE_SETUP.
     */
    final String EXTRA_THEME_FROM_SETUP_WIZARD = "setupwizard_theme";
    // To
    final String[] THEME_PACKAGE_LIST = new String[] {
        IconStyle.ICON_STYLE_UNIQUE,
        IconStyle.ICON_STYLE_MIROO,
        IconStyle.ICON_STYLE_MODERN
    };

    // Action type
    final String ACTION_THEME_CHANGED_RESPONSE = "android.intent.action.MOBILE_THEME_CHANGED_RESPONSE";
    final String EXTRA_ICON_PACKAGE = "icon_package";
    
    final int INVALID_ID = -1;
    public InstallIconStyleReceiver() {
    }
 
    @Override
    public void onReceive(Context context, Intent intent) {

        // Starts as success; only a bad package name or a failed insert turns it into RESULT_FAIL.
        int nResult = RESULT_OK;
        boolean bCurrent = false;
        boolean bSetupWizardTheme = false;
        
        if( intent == null ) {
            Log.e(TAG,"onReceive(): Error - intent is NULL!");
            return;
        }
        
        String action = intent.getAction();

        mContext = context;
        
        String strPackage = null;
        if( ICON_STYLE_INSTALL_REQUEST.equals(action) ) {

            // A failed version check answers with RESULT_FAIL at once, without validating the name
            // or touching the provider.
            if( !IconStyle.checkVersion( context ) ) {
                strPackage = intent.getStringExtra(EXTRA_PACKAGE_NAME);
                sendResult( strPackage, RESULT_FAIL );
                return;
            }
            
            strPackage = intent.getStringExtra(EXTRA_PACKAGE_NAME);
            boolean bApply = intent.getBooleanExtra(EXTRA_APPLY_REQUEST,false);
            boolean bChgAll = intent.getBooleanExtra(EXTRA_INCLUDE_MYSELF,false);
            
            // A null or empty name is still echoed back in the failure response.
            if( strPackage == null || (strPackage.length() < 1) ) {
                Log.e(TAG,"onReceive(): Package Name Error - ["+strPackage+"]");
                nResult = RESULT_FAIL;
                sendResult( strPackage, nResult );
                return;
            }
            
            // A package already in the provider counts as installed again, so the agent is
            // notified either way; only a failed insert skips the notice and marks the result as
            // failed.
            if( !findIconStyle( strPackage ) ) {
                if( !insertIconStyle( strPackage ) ) {
                    nResult = RESULT_FAIL;
                } else {
                    notifyNewItemInstalled();
                }
            } else {
                notifyNewItemInstalled();
            }
            
            // Registering the style that is currently applied forces a reapply even without
            // apply_request: if the property holds p and p registers with apply false, bApply
            // becomes true.
            bCurrent = checkCurrentPackageUpdated( strPackage );
            bApply |= bCurrent;

            // The apply happens only after the package was recorded, and the response is sent
            // afterwards in every case.
            if( nResult != RESULT_FAIL && bApply ) {
                requestApplyNow( strPackage, bChgAll, false );
            }
            
            sendResult( strPackage, nResult );
            
        } else if( ACTION_THEME_CHANGE.equals(action) ) {
            int themeType = intent.getIntExtra(EXTRA_THEME_TYPE, -1);
            boolean bAllApps = intent.getBooleanExtra(EXTRA_THEME_INCLUDE_ICONMYSELF, false);
            bSetupWizardTheme = intent.getBooleanExtra(EXTRA_THEME_FROM_SETUP_WIZARD, false);

            // Outside the setup wizard the change is ignored unless the home package has a
            // preferred home activity.
            if( !bSetupWizardTheme && !checkVegaHome() ) {
                Log.w(TAG,"onReceive() : Theme change - Preferred home is not VegaHome. Ignore change request!");
                return;
            }
            
            // themeType indexes THEME_PACKAGE_LIST, so 0 to 2 are valid: 1 selects
            // ICON_STYLE_MIROO, while a missing extra gives -1, which only logs a warning.
            if( themeType > -1 && THEME_PACKAGE_LIST.length > themeType ) {
                strPackage = THEME_PACKAGE_LIST[themeType];
                
                requestApplyNow(strPackage, bAllApps, bSetupWizardTheme);
                
                responseToDisplaySettings( strPackage );
            } else {
                Log.w(TAG,"onReceive(): Error! Can't apply theme package for index "+themeType);
            }
        } else if( ICON_STYLE_EXIT_REQUEST.equals(action) ) {
            // Each of the two activities is finished only when the application returns one.
            IconStyle app = (IconStyle)mContext.getApplicationContext();
            if( app != null ) {
                IconStyleFacade facade = app.getIconStyleFacade();
                if( facade != null ) {
                    facade.forceFinishActivity();
                }
                IconStyleAgent icAgent = app.getIconStyleAgent();
                if( icAgent != null ) {
                    icAgent.forceFinishActivity();                   
                }
            }

        }
    }

    /**
     * Tells the sender of the theme change which icon package was applied.
     */
    private void responseToDisplaySettings( String packageName ) {
        
        Intent intent = new Intent();
        intent.setAction( ACTION_THEME_CHANGED_RESPONSE );
        intent.putExtra(EXTRA_ICON_PACKAGE, packageName);
        mContext.sendBroadcast(intent);
        
    }

    /**
     * Asks PackageManager for preferred activities matching MAIN with CATEGORY_HOME, limited to
     * IconStyle.HOME_PACKAGENAME; any match counts as that package being the chosen home.
     */
    private boolean checkVegaHome() {
        boolean isVegaHome = false;

        PackageManager pm =  mContext.getPackageManager();
        
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        List<IntentFilter> listFilter = new ArrayList<IntentFilter>();
        listFilter.add(homeFilter);
        List<ComponentName> prefActivities = new ArrayList<ComponentName>();
        
        pm.getPreferredActivities(listFilter, prefActivities, IconStyle.HOME_PACKAGENAME);
        
        if (prefActivities.size() > 0) {
            isVegaHome = true;
        } else {
            isVegaHome = false;
        }

        return isVegaHome;
    }

    /**
     * Compares the persisted current package, which defaults to ICON_STYLE_DEFAULT, with the given
     * one; on a match it also marks the app's current package as updated.
     */
    private boolean checkCurrentPackageUpdated( String strPackage ) {
        boolean bRet = false;
        
        String strProperty = SystemProperties.get(IconStyle.PERSIST_ICONPACKAGE, IconStyle.ICON_STYLE_DEFAULT);
        if ( (strProperty == null) || (strProperty.equals(strPackage)) ) {
            bRet = true;
            ((IconStyle) mContext.getApplicationContext()).setCurrentPackageUpdated();
        }
        return bRet;
    }

    /**
     * Persists the package first, and for setup wizard changes the setup property as well.
     * FLAG_INCLUDE_STOPPED_PACKAGES lets the apply broadcast also reach packages in the stopped
     * state.
     */
    private void requestApplyNow( String strPackage, boolean bAllApps, boolean bSetupWizardTheme ) {
        SystemProperties.set(IconStyle.PERSIST_ICONPACKAGE, strPackage);
        if( bSetupWizardTheme ) {
            SystemProperties.set(IconStyle.PERSIST_ICONPACKAGE_SETUP, strPackage);
        }

        Intent oIntent = new Intent();
        oIntent.putExtra(IconStyle.TAG_ICONSTYLE_PACKAGE, strPackage);
        oIntent.putExtra(IconStyle.TAG_CHANGE_ALL_ICONS, bAllApps);
        
        oIntent.setAction(IconStyle.ACTION_APPLY_ICON_STYLE);
        oIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        
        mContext.sendBroadcast(oIntent);
    }

    /**
     * Sets the app-wide new-item flag and, when the app returns an agent, also tells the agent
     * directly.
     */
    private void notifyNewItemInstalled() {
        IconStyle app = (IconStyle)mContext.getApplicationContext();
        app.setNewItemInstalled( true );
        IconStyleAgent agent = app.getIconStyleAgent();
        if( agent != null ) {
            agent.notifyIconPackInstalled();
        }
    }
    /**
     * Returns true when any provider row has this package; query failures are logged and count as
     * not found, which leads onReceive to try an insert.
     */
    private boolean findIconStyle(String strPackage) {
        boolean bRet = false;
        Cursor c;
        ContentResolver cr = mContext.getContentResolver();
        try {
            
            final String[] PROJECTION_PACKAGE =
                new String[] {"package"};
           
            final String WHERE_PACKAGE = "package=?";
            final String[] WHERE_PACKAGE_ARGS = {strPackage};

            c = cr.query(IconStyleProvider.IconStyles.CONTENT_URI, 
                    PROJECTION_PACKAGE, 
                    WHERE_PACKAGE,
                    WHERE_PACKAGE_ARGS, 
                    null);
                
            try {
                if( c != null  ) {
                    if( c.getCount() > 0 ) {
                        bRet = true;
                    }
                }
                
            } catch(java.lang.Exception e) {
                Log.e(TAG, "findIconStyle("+strPackage+") catch errors : "+e);
            } finally {
                if(c!=null) c.close();
            }
            
        } catch(Exception e) {
            Log.d(TAG,"findIconStyle("+strPackage+"): IconStyle loading cursor interrupted : "+e);
        }
        return bRet;
    }

    /**
     * The _id comes from the provider's generateNewId. Success means only that insert returned
     * without throwing; the returned Uri is not examined.
     */
    private boolean insertIconStyle(String strPackage) {
        boolean bRet = false;
        ContentResolver cr = mContext.getContentResolver();
        try {
                ContentValues values = new ContentValues();

                IconStyle app = (IconStyle) mContext.getApplicationContext();
                values.put("_id", app.getIconStyleProvider().generateNewId());
                values.put("package", strPackage);
                
                cr.insert(IconStyleProvider.IconStyles.CONTENT_URI, values);
                bRet = true;
        } catch(Exception e) {
            Log.d(TAG,"insertIconStyle("+strPackage+"): IconStyle loading cursor interrupted : "+e);
        }
        return bRet;
    }

    /**
     * Sent for every registration request, failures included, with a package name that may be
     * null.
     */
    private void sendResult( String strPackageName, int nResult ) {
        Intent oIntent = new Intent( ICON_STYLE_INSTALL_RESPONSE );
        
        oIntent.putExtra(EXTRA_PACKAGE_NAME, strPackageName);
        oIntent.putExtra(EXTRA_RESULT, nResult);
        
        mContext.sendBroadcast(oIntent);
    }
}
