/*
 * Lets the user choose the home-screen icon style from two lists, built-in styles and downloaded
 * icon packs, shown as ViewPager pages that are kept in step with a TabHost. The applied package
 * is read from and written to a persistent system property. Tapping an item either opens a
 * confirmation dialog or starts a facade/text editor for a result; on confirmation the choice is
 * saved and broadcast with a restart flag, and the activity finishes. A delete mode on the
 * download page swaps the bottom buttons for cancel/delete, replaces the action bar with a close
 * button and a selection-count dropdown, and uninstalls the checked packages. The application
 * object holds this activity from onCreate to onDestroy and calls its notify and finish methods.
 */
package com.almero.app.iconstyleagent;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemProperties;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Also acts as the click listener for the download, cancel and delete buttons, and for list item
 * views whose tag is an IconStyleInfo.
 */
public class IconStyleAgent extends Activity implements View.OnClickListener {
    
    private static final String TAG = "IconStyleAgent";
    
    private static final boolean LOGD = false;
    
    private TabHost mTabHost;
    
    /**
     * Type of the applied package, derived from mIconStylePackage in loadPreference; setupViews
     * forces it to the built-in type when downloads are unsupported.
     */
    private int mIconStyleType;
    
    private LinearLayout mTabVega;
    
    private FrameLayout mTabDownload;
    
    private IconStyleListAdapter mIconStyleListVegaAdapter;
    
    private IconStyleListAdapter mIconStyleListDownloadAdapter;
    
    private ListView mIconStyleListViewVega;
    
    private ListView mIconStyleListViewDownload;
    
    private RelativeLayout mBaseLayout;
    
    private FrameLayout.LayoutParams mBaseLayoutParams;
    
    private RelativeLayout mButtonArea;
    
    private LinearLayout mDeleteConfirmArea;
    
    private Button mDownloadButton;
    
    private Button mDeleteButton;
    
    /**
     * Bottom margin of mBaseLayout in normal mode; the delete-mode margin below equals the confirm
     * button height so the list ends above the cancel/delete bar.
     */
    private int LIST_BOTTOM_MARGIN;
    
    private int LIST_DELETEUI_BOTTOM_MARGIN;
    
    /**
     * Applied icon style package, loaded from the persistent property; list adapters are told
     * about it so they can mark the current item.
     */
    private String mIconStylePackage;
    
    /**
     * Package the user tapped and is being asked to confirm; it becomes mIconStylePackage only in
     * the dialog OK handler or in onActivityResult.
     */
    private String mSelectedIconStylePackage;
    
    /**
     * Used both as an IconStyle type constant and as a tab/page index (onPageSelected assigns the
     * page position to it), so the type constants are taken to equal page positions.
     */
    private int mSelectedIconStyleType;

    private FrameLayout mNoContentsView;
    
    /**
     * True from showDeleteViews until hideDeleteViews; while set, item taps toggle a delete check
     * instead of applying a style, and paging is disabled.
     */
    private boolean mDisplayDeleteUI;
    
    /**
     * Pixels added to the measured dropdown item width in invalidatePopupWidth.
     */
    private static int POPUP_PADDING = 90;
    
    /**
     * Static, yet assigned from resources in initVars each time an instance is created.
     */
    private static int MIN_POPUP_WIDTH; 
    
    private int CLOSE_IMAGE_WIDTH;
    
    private int CLOSE_IMAGE_HEIGHT;
    
    private final boolean USE_X_BUTTON_IMAGE = true;
    
    /**
     * Padding and margin of the close image built in changeActionBar; initVars sets the margin's
     * bottom to zero and mirrors the left margin on the right.
     */
    private Rect CLOSE_IMAGE_PADDING;
    
    private Rect CLOSE_IMAGE_MARGIN;
    
    /**
     * Exists only after changeActionBar(true) has run; updateHeaderCount dereferences it, so it
     * may only be called in delete mode.
     */
    private TextView mHeader;
    
    /**
     * Holds a single entry, "select all" or "deselect all", refreshed by invalidateDropDownMenu
     * before each popup is shown.
     */
    private ArrayAdapter<String> mDropdownAdapter;
    
    private ListPopupWindow mPopup;
    
    private ImageView mIconStyleListDivider;
    
    /**
     * Assigned whenever the apply dialog is created or prepared, then read by the OK listener.
     */
    private CheckBox mIncludeMyIconCheckBox = null;
    
    private CheckBox mWallpaperCheckBox = null;

    private static final String INTENT_KEY_ENTRY_TYPE = "ENTRY_TYPE";
    
    /**
     * Value sent under INTENT_KEY_ENTRY_TYPE when startAppsPlay opens the store.
     */
    private static final int ENTRY_TYPE_ICON_PACK = 4;
    
    /**
     * Id of the managed apply dialog that showDialog, onCreateDialog and removeDialog share.
     */
    private final int DIALOG_ID_APPLY = 1;
    
    /**
     * Guard so one tap opens only one dialog or editor; the dialog cancel paths and onResume clear
     * it.
     */
    private boolean mbClicked;
  
    /**
     * Download support needs both the store version check and home support, and the latter is
     * fixed to true in initVars.
     */
    private boolean mSupportAppsPlay;
    
    private boolean mSupportVegaHome;
    
    private boolean mSupportDownloadIconStyle;
    
    private boolean mbUseTransparentStatusbar;
    
    private boolean mbUseBlackTheme;
    
    private boolean mbUseWhiteTheme;
    
    private boolean mbUseBlueTheme;
    
    /**
     * Decides which broadcast action a confirmed choice uses and whether forceFinishActivity
     * actually finishes.
     */
    private boolean mbEnterFromHome;
    
    /**
     * When set, the download page is shown first instead of the page of the applied style.
     */
    private boolean mbShowDownloadTab;
    
    /**
     * Facade settings: defaults from initVars, stored values when the applied package is the
     * facade, or values returned by the editor.
     */
    private boolean mbIconStyleBgOption;
    
    private int mIconStyleShapeIndex;
    
    private int mIconStyleOpacity;
    
    /**
     * Tab change listener
     */
    private TabHost.OnTabChangeListener mTabChangeListener =
            new TabHost.OnTabChangeListener() {
        // Fires on tab taps and on the setCurrentTab calls made from onPageSelected and
        // setupViews.
        @Override
        public void onTabChanged(String tabId) {
            // Rebuilds the options menu so onCreateOptionsMenu re-evaluates the trash item for the
            // new tab.
            invalidateOptionsMenu();
            // Moves the pager to match the tab; mViewPager is still null during the first addTab
            // calls in setupViews, hence the check.
            if (mViewPager != null) {
                mViewPager.setCurrentItem(mTabHost.getCurrentTab());
            }
            updateViews();
        }
    };
    
    /**
     * View pager
     */
    private CustomViewPager mViewPager;
    
    /**
     * Page change listener
     */
    private ViewPager.OnPageChangeListener mPageChangeListener =
            new ViewPager.OnPageChangeListener() {
        
        // Keeps the tab in step with a swiped page, records the page as the selected type, and
        // refreshes the list of whichever tab is now current.
        @Override
        public void onPageSelected(int position) {
            if (mTabHost != null) {
                mTabHost.setCurrentTab(position);
            }
            mSelectedIconStyleType = position;
            IconStyleListAdapter adapter = null;
            // Tab index 1 is the download tab; any other index falls back to the built-in list.
            if (null != mTabHost && mTabHost.getCurrentTab() == 1) {
                adapter = mIconStyleListDownloadAdapter;
            } else {
                adapter = mIconStyleListVegaAdapter;
            }
            if (null != adapter) {
                adapter.updateIconStyleList(false);
            }
            updateViews();
        }
        
        @Override
        public void onPageScrolled(
                int position, float positionOffset, int positionOffsetPixels) {
            /* Do nothing */
        }
        
        // Blocks a new swipe while the pager is settling onto a page and allows swiping again once
        // it is idle.
        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    mViewPager.setPagingEnabled(true);
                    break;
                    
                case ViewPager.SCROLL_STATE_SETTLING:
                    mViewPager.setPagingEnabled(false);
                    break;
                    
                default:
                    /* Do nothing */
                    break;
            }
        }
        
    };
    
    /**
     * Auto scroll to the first item on resume.
     */
    private boolean mMoveToFirst = false;
    
    /**
     * Order matters: initVars sets defaults, loadPreference overrides the type fields with the
     * stored package, and readBundleFlags needs that package to decide whether to read facade
     * settings; setupViews then uses all of these flags.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers this instance so the application can call the notify, reset and finish methods
        // while the activity lives.
        IconStyle app = (IconStyle)getApplication();
        if (null != app) {
            app.setIconStyleAgent(this);
        }
        
        initVars();
        // Load stored data and read flags sent from bundle
        loadPreference();
        readBundleFlags();
        
        super.onCreate(savedInstanceState);
        
        // setupViews applies the theme before setContentView, then setupActionBar changes the
        // action bar that the theme produced.
        setupViews();
        setupActionBar();
    }

    /**
     * Reloads the stored selection and the lists when the activity
     * is relaunched.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (null == intent) {
            Log.e(TAG, "onNewIntent(): intent is NULL!");
            return;
        }
        
        // Reset scroll position
        mMoveToFirst = false;
        
        // Load stored data
        loadPreference();
        // Pushes the reloaded package to both adapters so their selected mark follows the stored
        // value.
        reloadSelectedItem();

        if (mDisplayDeleteUI) {
            hideDeleteViews();
        }
        
        String action = intent.getAction();
        
        if (null != action && 
                IconStyle.ACTION_LAUNCH_ICON_STYLE.equals(action)) {
            
            // Read flag
            mbShowDownloadTab = intent.getBooleanExtra(
                    IconStyle.EXTRA_SHOW_DOWNLOAD_TAB, false);
            if (!mbShowDownloadTab) {
                mMoveToFirst = true;
                
                // Entering from home clears the application's new-item flag, so onResume takes the
                // scroll-to-top path instead of the scroll-to-last path.
                mbEnterFromHome = intent.getBooleanExtra(
                        IconStyle.EXTRA_ENTER_FROM_HOME, false);
                if (mbEnterFromHome) {
                    IconStyle app = (IconStyle)getApplication();
                    if (null != app) {
                        app.setNewItemInstalled(false);
                    }                    
                }
            }            
        }
        
        // For example, with no download flag and an applied built-in package, the page of
        // mIconStyleType, the built-in one, is chosen.
        if (mbShowDownloadTab) {
            mSelectedIconStyleType = IconStyle.ICON_STYLE_TYPE_DOWNLOAD;
        } else {
            mSelectedIconStyleType = mIconStyleType;
        }
        // Jumps without animation; if the page changes, onPageSelected also updates the tab.
        mViewPager.setCurrentItem(mSelectedIconStyleType, false);
        // Both lists are rebuilt because packages may have been installed or removed while the
        // activity was in the background.
        if (null != mIconStyleListVegaAdapter) {
            mIconStyleListVegaAdapter.updateIconStyleList(true);
        }
        if (null != mIconStyleListDownloadAdapter) {
            mIconStyleListDownloadAdapter.updateIconStyleList(true);
        }
        updateViews();
    }
    
    /**
     * Sets defaults and pixel sizes that the later setup steps depend on; the type and package
     * fields are overwritten by loadPreference right after.
     */
    private void initVars() {
        
        // Download support depends only on the store version, since home support is fixed to true
        // on the next line.
        mSupportAppsPlay = checkAppsPlayVersion();
        mSupportVegaHome = true;
        mSupportDownloadIconStyle = mSupportAppsPlay && mSupportVegaHome;
        
        mbEnterFromHome = false;
        mbShowDownloadTab = false;
        
        Resources res = getResources();
        // Theme flags come from configuration resources; setupViews turns them into a theme.
        mbUseTransparentStatusbar = res.getBoolean(
                R.bool.config_useTransparentStatusBar);
        mbUseBlackTheme = res.getBoolean(R.bool.config_useBlackTheme);
        mbUseWhiteTheme = res.getBoolean(R.bool.config_useWhiteTheme);
        mbUseBlueTheme = res.getBoolean(R.bool.config_useBlueTheme);
        
        mIconStyleType = IconStyle.ICON_STYLE_TYPE_VEGA;
        mbClicked = false;
        
        mSelectedIconStyleType = IconStyle.ICON_STYLE_TYPE_VEGA;
        mSelectedIconStylePackage = null;
        
        mDisplayDeleteUI = false;
        
        // Resource dimensions are read once here and reused for every layout change between normal
        // and delete mode.
        LIST_BOTTOM_MARGIN = res.getDimensionPixelSize(
                R.dimen.list_bottom_margin);
        LIST_DELETEUI_BOTTOM_MARGIN = res.getDimensionPixelSize(
                R.dimen.confirm_button_height);
        
        MIN_POPUP_WIDTH = res.getDimensionPixelSize(R.dimen.dropdown_item_width);
        
        CLOSE_IMAGE_WIDTH = res.getDimensionPixelSize(R.dimen.close_width);
        CLOSE_IMAGE_HEIGHT = res.getDimensionPixelSize(R.dimen.close_height);
        
        int padding = res.getDimensionPixelSize(R.dimen.close_padding);
        CLOSE_IMAGE_PADDING = new Rect();
        CLOSE_IMAGE_PADDING.set(padding, padding, padding, padding);
        
        int marginLeft = res.getDimensionPixelSize(R.dimen.close_margin_left);
        int marginTop = res.getDimensionPixelSize(R.dimen.close_margin_top);
        CLOSE_IMAGE_MARGIN = new Rect();
        CLOSE_IMAGE_MARGIN.set(marginLeft, marginTop, marginLeft, 0);
        
        // Shared background for every dropdown popup that showPopupMenu creates.
        mPopupBackground = res.getDrawable(
                R.drawable.pt_menu_dropdown_panel_holo_light);
        
        // Defaults that remain in force unless readBundleFlags or onActivityResult replaces them;
        // savePreference writes them even when the facade is not applied.
        mbIconStyleBgOption = false;
        mIconStyleShapeIndex = IconStyle.DEFAULT_FACADE_SHAPE_INDEX;
        mIconStyleOpacity = IconStyle.DEFAULT_FACADE_OPACITY;
        
    }
    
    /**
     * Reads launch flags only for the launch action; any other action keeps the false values set
     * by initVars.
     */
    private void readBundleFlags() {
        Intent intent = getIntent();
        if (null != intent) {
            String action = intent.getAction();
            if (null != action && 
                    IconStyle.ACTION_LAUNCH_ICON_STYLE.equals(action)) {
                
                // Read flags
                mbEnterFromHome = intent.getBooleanExtra(
                        IconStyle.EXTRA_ENTER_FROM_HOME, false);
                mbShowDownloadTab = intent.getBooleanExtra(
                        IconStyle.EXTRA_SHOW_DOWNLOAD_TAB, false);
                
                // Stored facade settings are loaded only when the facade is the applied package;
                // otherwise the defaults stay.
                if (IconStyle.ICON_STYLE_FACADE.equals(mIconStylePackage)) {
                    IconStyle app = (IconStyle)getApplication();
                    if (null != app) {
                        mbIconStyleBgOption = app.readFacadeUseBg(this);
                        mIconStyleShapeIndex = app.readFacadeShape(this);
                        mIconStyleOpacity = app.readFacadeOpacity(this);
                    }
                }
            }
        } else {
            Log.d(TAG, "readBundleFlags(): intent is NULL!");
        }
        
        // This runs whether the flag came from the intent now or was left false, so it acts only
        // on a launch from home.
        if (mbEnterFromHome) {
            IconStyle app = (IconStyle)getApplication();
            if (null != app) {
                app.setNewItemInstalled(false);
            }
        }
    }
    
    /**
     * SystemProperties.get returns ICON_STYLE_DEFAULT when the property is unset, so
     * mIconStylePackage is never null after this call.
     */
    private void loadPreference() {
        mIconStylePackage = SystemProperties.get(IconStyle.PERSIST_ICONPACKAGE,
                IconStyle.ICON_STYLE_DEFAULT);
        mIconStyleType = IconStyle.getIconStyleType(mIconStylePackage);
        // The shown page is reset to the applied style's type; callers override it afterwards if
        // the download tab is requested.
        mSelectedIconStyleType = mIconStyleType;
    }
    
    /**
     * Writes the package property and the facade preferences together, so both stay consistent
     * after a change.
     */
    private void savePreference() {
        SystemProperties.set(IconStyle.PERSIST_ICONPACKAGE, mIconStylePackage);
        
        IconStyle app = (IconStyle)getApplication();
        if (null != app) {
            app.saveFacadePreferences(this,
                    mbIconStyleBgOption, mIconStyleShapeIndex, mIconStyleOpacity);
        }
    }
    
    /**
     * Builds the tab headers, the pager and both lists, then selects the starting page; the theme
     * must be applied before setContentView.
     */
    private void setupViews() {
        // Set transparent statusbar theme 
        if (mbUseTransparentStatusbar) {
            // With a transparent status bar, the blue and white flags share the white style and
            // every other case takes the black style.
            if (mbUseWhiteTheme || mbUseBlueTheme) {
                setTheme(R.style.WhiteThemeForHomeSettings);
            } else {
                setTheme(R.style.BlackThemeForHomeSettings);
            }
        // Otherwise set the theme selected by configuration
        } else if (mbUseWhiteTheme) {
            // The white and blue flags pass the same numeric theme resource; if no flag is set,
            // the activity keeps its declared theme.
            setTheme(16974596);
        } else if (mbUseBlackTheme) {
            setTheme(16974597);
        } else if (mbUseBlueTheme) {
            setTheme(16974596);
        }
        
        setContentView(R.layout.iconstyle_agent);
        
        LinearLayout help = (LinearLayout)findViewById(R.id.baseHelpLayout);
        // The help layout is shown only when Model.isOver(Model.EF60) is false and download
        // support is missing.
        if (!(Model.isOver(Model.EF60)) && (false == mSupportDownloadIconStyle)) {
            help.setVisibility(View.VISIBLE);
        } else {
            help.setVisibility(View.GONE);
        }
        
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        // TabHost.setup() is required before addTab when the host is found with findViewById
        // rather than used inside a TabActivity.
        mTabHost.setup();

        LayoutInflater inflater = LayoutInflater.from(this);
        
        // Both tabs use the shared tabcontent id as their content; the real pages live in the
        // pager, so the tabs act only as headers.
        LinearLayout tabViewVega = (LinearLayout)inflater.inflate(
                R.layout.tab_widget_indicator, null, false);
        TextView txtTitle = (TextView)tabViewVega.findViewById(R.id.group_title);
        String title = getString(R.string.icon_type_vega);
        txtTitle.setText(title);
        // The tag of each tab spec is its localized title.
        TabHost.TabSpec tabSpecVega = mTabHost.newTabSpec(title);
        tabSpecVega.setIndicator(tabViewVega);
        tabSpecVega.setContent(android.R.id.tabcontent);
        mTabHost.addTab(tabSpecVega);

        LinearLayout tabViewDownload = (LinearLayout)inflater.inflate(
                R.layout.tab_widget_indicator, null, false);
        TextView txtTitleDownload = 
                (TextView)tabViewDownload.findViewById(R.id.group_title);
        title = getString(R.string.icon_type_download);
        txtTitleDownload.setText(title);
        TabHost.TabSpec tabSpecDownload = mTabHost.newTabSpec(title);
        tabSpecDownload.setIndicator(tabViewDownload);
        tabSpecDownload.setContent(android.R.id.tabcontent);
        mTabHost.addTab(tabSpecDownload);
        
        mTabHost.setOnTabChangedListener(mTabChangeListener);
        
        // CustomViewPager adds setPagingEnabled, which the scroll listener and delete mode use to
        // block swiping.
        mViewPager = (CustomViewPager)findViewById(R.id.pager);
        mViewPager.setAdapter(new PagerAdapterClass(getApplicationContext()));
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        mViewPager.setFocusable(false);
        
        // Adjust tab type
        // If downloadable icon styles are not supported, hide download tab
        int showTabType;
        // Example: a launch with the download flag gives showTabType equal to the download type;
        // otherwise it is the applied package's type.
        if (mbShowDownloadTab) {
            showTabType = IconStyle.ICON_STYLE_TYPE_DOWNLOAD;
        } else {
            showTabType = mIconStyleType;
        }
        mSelectedIconStyleType = showTabType;
        // Without download support the tab strip is hidden and every type field is forced to
        // built-in; the pager then has a single page.
        if (!mSupportDownloadIconStyle) {
            mTabHost.setVisibility(View.GONE);
            showTabType = IconStyle.ICON_STYLE_TYPE_VEGA;
            mSelectedIconStyleType = showTabType;
            mIconStyleType = showTabType;
        }
        
        // Vega tab
        mIconStyleListVegaAdapter = new IconStyleListAdapter(this,
                IconStyle.ICON_STYLE_TYPE_VEGA,
                mIconStylePackage);
        mIconStyleListViewVega = (ListView)findViewById(R.id.iconstyle_list_vega);
        mIconStyleListViewVega.setFocusable(false);
        mIconStyleListViewVega.setItemsCanFocus(true);
        if (null != mIconStyleListVegaAdapter) {
            mIconStyleListViewVega.setAdapter(mIconStyleListVegaAdapter);
            // The package is set again and the list is built at once so the first draw already
            // marks the applied item.
            mIconStyleListVegaAdapter.setIconStylePackage(mIconStylePackage);
            mIconStyleListVegaAdapter.updateIconStyleList(true);
        }
        
        // Download views are looked up only when downloads are supported; otherwise these fields
        // stay null, which is why the later methods check them.
        if (mSupportDownloadIconStyle) {
            // Download tab
            
            mBaseLayout = (RelativeLayout)findViewById(R.id.baseLayout);
            
            mIconStyleListDownloadAdapter = new IconStyleListAdapter(this,
                    IconStyle.ICON_STYLE_TYPE_DOWNLOAD,
                    mIconStylePackage);
            
            mIconStyleListViewDownload = 
                    (ListView)findViewById(R.id.iconstyle_list_download);
            mIconStyleListViewDownload.setFocusable(false);
            mIconStyleListViewDownload.setItemsCanFocus(true);
            
            mIconStyleListDivider = (ImageView)findViewById(R.id.icon_style_divider);
            mNoContentsView = (FrameLayout)findViewById(R.id.list_no_content);
            
            mDownloadButton = (Button)findViewById(R.id.download_button);
            mDownloadButton.setOnClickListener(this);
            mButtonArea = (RelativeLayout)findViewById(R.id.button_area);
            mDeleteConfirmArea = (LinearLayout)findViewById(R.id.delete_confirm_buttons);
            Button btn = (Button)findViewById(R.id.cancel);
            btn.setOnClickListener(this);
            mDeleteButton = (Button)findViewById(R.id.delete);
            if (null != mDeleteButton) {
                mDeleteButton.setOnClickListener(this);
            }
            
            if (null != mIconStyleListDownloadAdapter) {
                mIconStyleListViewDownload.setAdapter(mIconStyleListDownloadAdapter);
                mIconStyleListDownloadAdapter.setIconStylePackage(mIconStylePackage);
                mIconStyleListDownloadAdapter.updateIconStyleList(true);
            }
        }
        
        // setCurrentTab triggers onTabChanged, which moves the pager as well; the explicit
        // setCurrentItem covers the case where the tab index did not change.
        mTabHost.setCurrentTab(showTabType);
        mViewPager.setCurrentItem(showTabType);
        updateViews();
    }
    
    /**
     * Looks up the store package through PackageManager; names shorter than three characters, such
     * as "2" or "10", are rejected without parsing.
     */
    private boolean checkAppsPlayVersion() {
        boolean support = false;
        try {
            PackageInfo packageInfo = 
                    getPackageManager().getPackageInfo(IconStyle.APPS_PLAY_PACKAGENAME, 0);
            String name = packageInfo.versionName;
            if (null != name && name.length() >= 3) {
                // The leading major and minor numbers of versionName are compared against 1.2.
                // "1.2.5", "1.10" and "10.3" pass, "1.1" fails. A missing package or an
                // unparsable name lands in the catch and leaves support false.
                String[] parts = name.split("\\D");
                // parts[0] is empty when the name starts with a non-digit, for example "v1.2", so
                // parseInt throws and the method returns false.
                int major = Integer.parseInt(parts[0]);
                int minor = (parts.length > 1) ? Integer.parseInt(parts[1]) : 0;
                if (1 < major || (1 == major && 2 <= minor)) {
                    support = true;
                }
            }
        } catch(Exception e) {
            Log.e(TAG, "checkAppsPlayVersion(): Error - " + e);
        }
        return support;
    }
    
    /**
     * On models where Model.isOver(Model.EF60) is true, support is granted at once; otherwise the
     * home version needs four dot-separated numbers that reach at least 4.2.1.6.
     */
    private boolean checkVegaHomeVersion() {
        boolean support = false;
        
        if (Model.isOver(Model.EF60)) {
            support = true;
        } else {
            try {
                PackageInfo packageInfo = 
                        getPackageManager().getPackageInfo(IconStyle.HOME_PACKAGENAME, 0);
                String name = packageInfo.versionName;
                
                if (null != name) {
                    int firstDot = name.indexOf(".");
                    int secondDot = -1;
                    int thirdDot = -1;
                    if (-1 < firstDot) {
                        secondDot = name.indexOf(".", firstDot + 1);
                    }
                    if (-1 < secondDot) {
                        thirdDot = name.indexOf(".", secondDot + 1);
                    }
                    
                    int len = name.length();
                    
                    if (0 <= firstDot && 0 <= secondDot && 0 <= thirdDot) {
                        int verMajor = Integer.valueOf(name.substring(0, firstDot));
                        int verMinor = Integer.valueOf(name.substring(firstDot + 1, secondDot));
                        int verFunction = Integer.valueOf(name.substring(secondDot + 1, thirdDot));
                        int verBuild = Integer.valueOf(name.substring(thirdDot + 1, len));
                        
                        if (verMajor > 4) {
                            support = true;
                        } else if (verMajor == 4) {
                            if (verMinor > 2) {
                                support = true;
                            } else if (verMinor == 2) {
                                if (verFunction > 1) {
                                    support = true;
                                } else if (verFunction == 1) {
                                    if (verBuild >= 6) {
                                        support = true;
                                    }
                                }
                            }
                        }
                        
                    } else {
                        support = false;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "checkVegaHomeVersion(): Error - " + e);
            }
        }
        
        return support;
    }
    
    /**
     * Called when new icon pack is installed.
     * It applies to IconStyle activity and ListAdapter.
     */
    public void notifyIconPackInstalled() {
        if (null != mIconStyleListDownloadAdapter) {
            mIconStyleListDownloadAdapter.updateIconStyleList(true);
            updateViews();
        }
    }

    /**
     * Called when icon pack is uninstalled.
     * It applies to IconStyle activity and ListAdapter.
     */    
    public void notifyIconPackUninstalled() {
        if (null != mIconStyleListDownloadAdapter) {
            mIconStyleListDownloadAdapter.updateIconStyleList(true);
            updateViews();
        }
    }

    /**
     * Called when the item of the current icon style package
     * should be selected in the lists.
     */    
    public void reloadSelectedItem() {
        if (null != mIconStyleListVegaAdapter) {
            mIconStyleListVegaAdapter.setIconStylePackage(mIconStylePackage);
            mIconStyleListVegaAdapter.updateIconStyleList(true);
            mIconStyleListVegaAdapter.notifyDataSetChanged();
            if (null != mIconStyleListViewVega) {
                mIconStyleListViewVega.invalidateViews();
            }
        }
        if (null != mIconStyleListDownloadAdapter) {
            mIconStyleListDownloadAdapter.setIconStylePackage(mIconStylePackage);
            mIconStyleListDownloadAdapter.updateIconStyleList(true);
            mIconStyleListDownloadAdapter.notifyDataSetChanged();
            if (null != mIconStyleListViewDownload) {
                mIconStyleListViewDownload.invalidateViews();
            }
        }
    }
    
    /**
     * Move to Vega item
     * It applies when an icon pack is deleted
     */
    public void resetToDefault() {
        mIconStyleType = IconStyle.ICON_STYLE_TYPE_VEGA;
        mIconStylePackage = IconStyle.ICON_STYLE_DEFAULT;
        reloadSelectedItem();
        updateViews();
    }
    
    /**
     * Refreshes the visible page: the built-in page only redraws, while the download page picks
     * the list or the no-content view, sets the bottom area for the current mode and refreshes the
     * header count in delete mode.
     */
    private void updateViews() {
        if (null != mBaseLayout) {
            // The params object is fetched again so that the bottomMargin written below changes
            // mBaseLayout, which requestLayout then applies.
            mBaseLayoutParams =
                    (FrameLayout.LayoutParams)mBaseLayout.getLayoutParams();
        }
        
        if (IconStyle.ICON_STYLE_TYPE_VEGA == mSelectedIconStyleType) {
            if (null != mIconStyleListVegaAdapter) {
                mIconStyleListVegaAdapter.notifyDataSetChanged();
            }
            if (null != mIconStyleListViewVega) {
                mIconStyleListViewVega.invalidateViews();
            }
            
        } else {
            // An empty download list hides the list and its divider and shows the no-content view
            // instead.
            boolean hasDownload = false;
            if (null != mIconStyleListDownloadAdapter) {
                int cnt = mIconStyleListDownloadAdapter.getCount();
                if (0 < cnt) {
                    hasDownload = true;
                }
            }
            if (hasDownload) {
                if (null != mIconStyleListViewDownload) {
                    mIconStyleListViewDownload.setVisibility(View.VISIBLE);
                }
                if (null != mIconStyleListDivider) {
                    mIconStyleListDivider.setVisibility(View.VISIBLE);
                }
                if (null != mNoContentsView) {
                    mNoContentsView.setVisibility(View.GONE);
                }
                
            } else {
                if (null != mIconStyleListViewDownload) {
                    mIconStyleListViewDownload.setVisibility(View.GONE);
                }
                if (null != mIconStyleListDivider) {
                    mIconStyleListDivider.setVisibility(View.GONE);
                }
                if (null != mNoContentsView) {
                    mNoContentsView.setVisibility(View.VISIBLE);
                }
            }
            
            // Normal mode shows the download button area; delete mode shows the cancel/delete bar
            // and uses the taller bottom margin.
            if (!mDisplayDeleteUI) {
                if (null != mBaseLayoutParams) {
                    mBaseLayoutParams.bottomMargin = LIST_BOTTOM_MARGIN;
                }
                if (null != mButtonArea) {
                    mButtonArea.setVisibility(View.VISIBLE);
                }
                if (null != mDeleteConfirmArea) {
                    mDeleteConfirmArea.setVisibility(View.GONE);
                }
                
            } else {
                if (null != mBaseLayoutParams) {
                    mBaseLayoutParams.bottomMargin = LIST_DELETEUI_BOTTOM_MARGIN;
                }
                if (null != mButtonArea) {
                    mButtonArea.setVisibility(View.GONE);
                }
                if (null != mDeleteConfirmArea) {
                    mDeleteConfirmArea.setVisibility(View.VISIBLE);
                }
                
                // Delete mode is entered only after changeActionBar(true), so mHeader exists when
                // updateHeaderCount runs here.
                int count = 0;
                if (null != mIconStyleListDownloadAdapter) {
                    count = mIconStyleListDownloadAdapter.getSelectedCount();
                }
                updateHeaderCount(count);
            }
            
            if (null != mBaseLayout) {
                mBaseLayout.requestLayout();
            }
            if (null != mIconStyleListDownloadAdapter) {
                mIconStyleListDownloadAdapter.notifyDataSetChanged();
            }
            if (null != mIconStyleListViewDownload) {
                mIconStyleListViewDownload.invalidateViews();
            }
        }
        
        // Runs for both pages, so the trash item also follows page changes.
        updateTrashCanVisibility();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the delete menu item so later visibility changes can be made without rebuilding
        // the menu; onTabChanged calls invalidateOptionsMenu to run this again.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actionbar_menu, menu);
        
        mActionItemDelete = menu.findItem(R.id.storage_list_menu_item_delete);
        updateTrashCanVisibility();
        
        return true;
    }
    
    /**
     * Does nothing before the menu exists; on the built-in page the trash is hidden, in delete
     * mode it is hidden and the delete button is enabled only with at least one check, and
     * otherwise it shows only when downloads exist.
     */
    private void updateTrashCanVisibility() {
        if (null != mActionItemDelete) {
            if (IconStyle.ICON_STYLE_TYPE_VEGA == mSelectedIconStyleType) {
                mActionItemDelete.setVisible(false);
            } else {
                if (mDisplayDeleteUI) {
                    mActionItemDelete.setVisible(false);
                    if (null == mIconStyleListDownloadAdapter || 
                            0 == mIconStyleListDownloadAdapter.getSelectedCount()) {
                        if (null != mDeleteButton) {
                            mDeleteButton.setEnabled(false);
                        }
                    } else {
                        if (null != mDeleteButton) {
                            mDeleteButton.setEnabled(true);
                        }
                    }
                } else {
                    if (null != mIconStyleListDownloadAdapter &&
                            0 != mIconStyleListDownloadAdapter.getCount()) {
                        mActionItemDelete.setVisible(true);
                    } else {
                        mActionItemDelete.setVisible(false);
                    }
                }
            }
        }
    }
    
    /**
     * XOR flips only the home-as-up bit and the mask limits the change to that bit; for example,
     * if the bit is clear in the current options, the up arrow is turned on.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            int dispOp = actionBar.getDisplayOptions();
            int change = dispOp ^ ActionBar.DISPLAY_HOME_AS_UP;
            actionBar.setDisplayOptions(
                    change,
                    ActionBar.DISPLAY_HOME_AS_UP);
        }
    }

    public boolean getUseBlackTheme() {
        return mbUseBlackTheme;
    }
    
    /**
     * After an install flagged by the application while the download page is shown, the flag is
     * cleared, the list is rebuilt and it scrolls to the last row; otherwise a pending
     * mMoveToFirst scrolls both lists to the top.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        boolean bNewInstalled = false;
        IconStyle app = (IconStyle)getApplication();
        if (null != app) {
            bNewInstalled = app.getNewItemInstalled();
        }
        if (bNewInstalled && 
                null != mIconStyleListDownloadAdapter &&
                IconStyle.ICON_STYLE_TYPE_DOWNLOAD == mSelectedIconStyleType) {
            if (null != app) {
                app.setNewItemInstalled(false);
            }
            mIconStyleListDownloadAdapter.updateIconStyleList(true);
            mIconStyleListDownloadAdapter.notifyDataSetChanged();
            if (null != mIconStyleListViewDownload &&
                    0 < mIconStyleListViewDownload.getCount()) {
                mIconStyleListViewDownload.smoothScrollToPosition(
                        mIconStyleListViewDownload.getCount() - 1);
            }
        }
        
        // Adjust item position
        if (!bNewInstalled && mMoveToFirst) {
            if (null != mIconStyleListViewVega &&
                    0 < mIconStyleListViewVega.getCount()) {
                mIconStyleListViewVega.smoothScrollToPosition(0);
            }
            if (null != mIconStyleListViewDownload &&
                    0 < mIconStyleListViewDownload.getCount()) {
                mIconStyleListViewDownload.smoothScrollToPosition(0);
            }
        }
        mMoveToFirst = false;
        
        // Clears the single-tap guard, which is still set after returning from the facade editor.
        mbClicked = false;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Removing the managed dialog makes the next showDialog build it again through
            // onCreateDialog; any exception here is ignored.
            removeDialog(DIALOG_ID_APPLY);
            dismissPopupView();
        } catch(Exception e) {
            /* Do not handle */
        }
    }
    
    private void dismissPopupView() {
        if (null != mPopup && mPopup.isShowing()) {
            mPopup.dismiss();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Unregistered first so application callbacks stop reaching this instance during teardown.
        IconStyle app = (IconStyle)getApplication();
        if (null != app) {
            app.setIconStyleAgent(null);
        }
        
        // Nulling the adapters makes the notify and reload methods no-ops if they are still
        // called.
        mTabHost = null;
        mIconStyleListVegaAdapter = null;
        if (null != mIconStyleListViewVega) {
            mIconStyleListViewVega.setAdapter(null);
        }
        mIconStyleListViewVega = null;
        mIconStyleListDownloadAdapter = null;
        if (null != mIconStyleListViewDownload) {
            mIconStyleListViewDownload.setAdapter(null);
        }
        mIconStyleListViewDownload = null;
        mActionItemDelete = null;
        
        super.onDestroy();
    }

    /**
     * The trash item enters delete mode or, when already in it, deletes the checked items; any
     * other item, such as home/up, leaves delete mode or finishes with RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.storage_list_menu_item_delete) {
            if (!mDisplayDeleteUI) {
                showDeleteViews();
            } else {
                deleteItems();
                if (null != mIconStyleListVegaAdapter) {
                    mIconStyleListVegaAdapter.updateIconStyleList(true);
                }
                if (null != mIconStyleListDownloadAdapter) {
                    mIconStyleListDownloadAdapter.updateIconStyleList(true);
                    mIconStyleListDownloadAdapter.notifyDataSetChanged();
                }
                hideDeleteViews();
            }
        } else {
            if (mDisplayDeleteUI) {
                hideDeleteViews();
            } else {
                Intent result = new Intent();
                setResult(RESULT_CANCELED, result);
                finish();
            }
        }
        
        return true;
    }
    
    /**
     * Back leaves delete mode first; only a second press finishes with RESULT_CANCELED.
     */
    @Override 
    public void onBackPressed() {
        if (mDisplayDeleteUI) {
            hideDeleteViews();
        } else {
            Intent result = new Intent();
            setResult(RESULT_CANCELED, result);
            finish();
        }
    }
    
    /**
     * For each checked download item, removes its database record and asks
     * PackageManager.deletePackage to uninstall it; a failed uninstall is logged and the loop goes
     * on.
     */
    private void deleteItems() {
        boolean resetToDefault = false;

        IconStyle app = (IconStyle)getApplicationContext();
        IconStyleProvider dbProvider = app.getIconStyleProvider(); 
        if (null != mIconStyleListDownloadAdapter) {
            for (int i = 0; i < mIconStyleListDownloadAdapter.getCount(); ++i) {
                IconStyleInfo item = (IconStyleInfo)mIconStyleListDownloadAdapter.getItem(i);
                if (null != item && item.mSelected) {
                    // Deleting the applied package must revert to the default, because the home
                    // screen would otherwise refer to a package that is gone.
                    if (!resetToDefault && mIconStylePackage.equals(item.mPackage)) {
                        resetToDefault = true;
                    }
                    dbProvider.deleteIconStyle(this, item.mPackage);
                    
                    try {
                        PackageManager pm = getPackageManager();
                        pm.deletePackage(item.mPackage, null, 0);
                    } catch (Exception e) {
                        Log.e(TAG, "deleteItems(): Error - " + e);
                    }
                    
                }
            }
            // The default is saved and broadcast with a home restart before the lists are reset,
            // so the system and the UI agree on the new package.
            if (resetToDefault) {
                mIconStylePackage = IconStyle.ICON_STYLE_DEFAULT;
                mIconStyleType = IconStyle.ICON_STYLE_TYPE_VEGA;
                savePreference();
                
                Intent intent = new Intent();
                intent.putExtra(IconStyle.TAG_ICONSTYLE_PACKAGE, mIconStylePackage);
                intent.putExtra(IconStyle.TAG_RESTART_HOME_SCREEN, true);
                intent.setAction(IconStyle.ACTION_APPLY_ICON_STYLE);
                sendBroadcast(intent);
                resetToDefault();
            }
        } else {
            Log.w(TAG, "deleteItems(): Error - Download list adapter is NULL!");
        }
    }
    
    /**
     * Switches to delete mode; this is reachable only from the download page, so mBaseLayout and
     * mBaseLayoutParams have been set by setupViews and updateViews.
     */
    private void showDeleteViews() {
        if (null != mActionItemDelete) {
            mActionItemDelete.setVisible(false);
        }
        
        if (null != mTabHost) {
            mTabHost.setVisibility(View.GONE);
        }
        
        if (null != mButtonArea) {
            mButtonArea.setVisibility(View.GONE);
        }
        
        if (null != mDeleteConfirmArea) {
            mDeleteConfirmArea.setVisibility(View.VISIBLE);
        }

        // The delete button starts disabled because changeListSelected(true) below clears every
        // check.
        if (null != mDeleteButton) {
            mDeleteButton.setEnabled(false);
        }

        mBaseLayoutParams.bottomMargin = LIST_DELETEUI_BOTTOM_MARGIN;
        mBaseLayout.requestLayout();

        changeActionBar(true);
        // mSelected marks the applied item in normal mode and the delete check in delete mode, so
        // every mark is cleared on entry.
        changeListSelected(true);
        
        if (null != mIconStyleListDownloadAdapter) {
            mIconStyleListDownloadAdapter.notifyDataSetChanged();
        }

        // The flag is set last, after all views have switched, and swiping between pages is
        // blocked while the mode lasts.
        mDisplayDeleteUI = true;
        mViewPager.setPagingEnabled(!mDisplayDeleteUI);
    }

    /**
     * Leaves delete mode: restores the trash item on the download tab, the tab strip, the bottom
     * area and margin, and the normal action bar, then shows the list or the no-content view.
     */
    private void hideDeleteViews() {
        if (null != mActionItemDelete && null != mIconStyleListDownloadAdapter) {
            if (1 == mTabHost.getCurrentTab()) {
                if (0 < mIconStyleListDownloadAdapter.getCount()) {
                    mActionItemDelete.setVisible(true);
                } else {
                    mActionItemDelete.setVisible(false);
                }
            }
        }

        if (null != mTabHost) {
            mTabHost.setVisibility(View.VISIBLE);
        }
        
        if (null != mTabHost &&
                mTabHost.getCurrentTab() == 1) {
            if (null != mButtonArea) {
                mButtonArea.setVisibility(View.VISIBLE);
            }
            
            if (null != mDeleteConfirmArea) {
                mDeleteConfirmArea.setVisibility(View.GONE);
            }
        }
    
        mBaseLayoutParams.bottomMargin = LIST_BOTTOM_MARGIN;
        mBaseLayout.requestLayout();
        
        changeActionBar(false);
        
        // changeListSelected(false) marks the applied package again, which undoes the delete
        // checks.
        if (null != mIconStyleListDownloadAdapter &&
                0 < mIconStyleListDownloadAdapter.getCount()) {
            mIconStyleListViewDownload.setVisibility(View.VISIBLE);
            mIconStyleListDivider.setVisibility(View.VISIBLE);
            mNoContentsView.setVisibility(View.GONE);
            changeListSelected(false);
            mIconStyleListDownloadAdapter.notifyDataSetChanged();
        } else {
            mIconStyleListViewDownload.setVisibility(View.GONE);
            mIconStyleListDivider.setVisibility(View.GONE);
            mNoContentsView.setVisibility(View.VISIBLE);
        }
        
        mDisplayDeleteUI = false;
        mViewPager.setPagingEnabled(!mDisplayDeleteUI);
        
        // Closes a select-all popup that may still be open.
        dismissPopupView();
    }
    
    public boolean isDeleteMode() {
        return mDisplayDeleteUI;
    }
   
    /**
     * In delete mode builds a custom action bar from a close image and an inflated dropdown
     * header; leaving the mode removes the custom view and restores home, title and up.
     */
    private void changeActionBar(boolean isDeleteMode) {
        ActionBar actionBar = getActionBar();
        if (null == actionBar) {
            Log.w(TAG, "changeActionBar(" + isDeleteMode + ") Can't retrieve action bar!");
        } else {
            if (isDeleteMode) {
                actionBar.setDisplayShowTitleEnabled(false);
                
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
                
                LinearLayout group = new LinearLayout(getBaseContext());
                ImageView iv = new ImageView(getBaseContext());
                iv.setImageResource(
                        R.drawable.pt_ic_clear_default_light);
                iv.setBackgroundResource(
                        R.drawable.actionbar_left_button);
                iv.setFocusable(true);
                iv.setPadding(
                        CLOSE_IMAGE_PADDING.left,
                        CLOSE_IMAGE_PADDING.top,
                        CLOSE_IMAGE_PADDING.right,
                        CLOSE_IMAGE_PADDING.bottom);
                iv.setClickable(true);
                iv.setId(ACTIONBAR_CLOSE_BUTTON_ID);
                iv.setOnClickListener(mClickListener);
                group.addView(iv);
                // addView gave the image default LinearLayout params because its parent is a
                // LinearLayout, so the cast holds.
                LinearLayout.LayoutParams lp = 
                        (LinearLayout.LayoutParams)iv.getLayoutParams();
                lp.width = CLOSE_IMAGE_WIDTH;
                lp.height = CLOSE_IMAGE_HEIGHT;
                lp.setMargins(CLOSE_IMAGE_MARGIN.left, CLOSE_IMAGE_MARGIN.top, 
                        CLOSE_IMAGE_MARGIN.right, CLOSE_IMAGE_MARGIN.bottom);
                
                View combo = LayoutInflater.from(actionBar.getThemedContext()
                        ).inflate(R.layout.delete_spinner, null);
                group.addView(combo);
                
                actionBar.setCustomView(
                        group, new ActionBar.LayoutParams(
                                ActionBar.LayoutParams.MATCH_PARENT,
                                ActionBar.LayoutParams.WRAP_CONTENT));
                actionBar.setDisplayShowCustomEnabled(true);
                mHeader = (TextView)combo.findViewById(R.id.actionbar_dropdown_menu);
                // mHeader must be assigned before updateHeaderCount, which writes to it and resets
                // the delete button.
                updateHeaderCount(0);
                mHeader.setOnClickListener(mClickListener);
                
                // Seeded with "select all"; invalidateDropDownMenu replaces the entry before each
                // popup.
                mDropdownAdapter = new ArrayAdapter<String>(getBaseContext(), 
                    R.layout.dropdown_list_item, android.R.id.text1, new ArrayList<String>());
                mDropdownAdapter.clear();
                mDropdownAdapter.add(
                        getString(R.string.multiselect_actionbar_select_all));
                
            } else {
                
                actionBar.setCustomView(null);

                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                actionBar.setDisplayShowTitleEnabled(true);
                
                actionBar.setDisplayHomeAsUpEnabled(true);

            }
        }
    }

    /**
     * Id set on the close image at runtime so mClickListener can tell it apart from the dropdown
     * header.
     */
    private final int ACTIONBAR_CLOSE_BUTTON_ID = 1;
    
    /**
     * Handles the two delete-mode action bar views: the close image leaves delete mode, and the
     * header opens the select-all popup.
     */
    private View.OnClickListener mClickListener = 
            new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case ACTIONBAR_CLOSE_BUTTON_ID:
                    hideDeleteViews();
                    break;
                    
                case R.id.actionbar_dropdown_menu:
                    invalidateDropDownMenu();
                    showPopupMenu();
                    break;
                    
                default:
                    /* Do nothing */
                    break;
            }
        }        
    };

    private MenuItem mActionItemDelete;
    
    private Drawable mPopupBackground;
    
    /**
     * Offers "select all" while some items are unchecked, otherwise "deselect all"; for example, 2
     * of 3 checked gives select all, and 3 of 3 (or 0 of 0) gives deselect all.
     */
    private void invalidateDropDownMenu() {
        if (null != mIconStyleListDownloadAdapter &&
                null != mDropdownAdapter) {
            boolean select_all;
            String item;
            
            if (mIconStyleListDownloadAdapter.getCount() > mIconStyleListDownloadAdapter.getSelectedCount()) {
                select_all = true;
            } else {
                select_all = false;
            }
            if (select_all) {
                item = getString(R.string.multiselect_actionbar_select_all);
            } else {
                item = getString(R.string.multiselect_actionbar_deselect_all);
            }
            mDropdownAdapter.clear();
            mDropdownAdapter.add(item);
        } else {
            Log.w(TAG, "invalidateDropDownMenu(): Error - adapter is null! " +
                    mIconStyleListDownloadAdapter + ", " + 
                    mDropdownAdapter);
        }
    }
    
    private void showPopupMenu() {
        // A new popup is made on each open; keeping it in mPopup lets dismissPopupView close it
        // later.
        mPopup = new ListPopupWindow(getBaseContext());
        int popupWidth = invalidatePopupWidth();
        mPopup.setWidth(popupWidth);
        mPopup.setBackgroundDrawable(mPopupBackground);
        mPopup.setAdapter(mDropdownAdapter);
        mPopup.setAnchorView(mHeader);
        mPopup.setOnItemClickListener(mHeaderComboClickListener);
        mPopup.setModal(true);
        mPopup.show();
    }
    
    /**
     * Measures the first dropdown row without constraints, adds POPUP_PADDING and keeps at least
     * MIN_POPUP_WIDTH; for example, a 200-pixel row gives 290 unless the minimum is larger.
     */
    private int invalidatePopupWidth() {
        int width = MIN_POPUP_WIDTH;
       
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                0, View.MeasureSpec.UNSPECIFIED);
        
        int count = mDropdownAdapter.getCount();
        if (0 < count) {
            View item = mDropdownAdapter.getView(0, null, null);
            item.measure(widthMeasureSpec, heightMeasureSpec);
            
            width = Math.max(MIN_POPUP_WIDTH, 
                    item.getMeasuredWidth() + POPUP_PADDING);
        }
        
        return width;
    }

    /**
     * With isDeleteMode true, every item is unchecked; with false, only the applied package's item
     * is marked.
     */
    private void changeListSelected(boolean isDeleteMode) {
        if (null != mIconStyleListDownloadAdapter) {
            for (int i = 0; i < mIconStyleListDownloadAdapter.getCount(); ++i) {
                IconStyleInfo item = (IconStyleInfo)
                        mIconStyleListDownloadAdapter.getItem(i);
                if (null != item) {
                    if (!isDeleteMode && 
                            mIconStylePackage.equals(item.mPackage)) {
                        item.mSelected = true;
                    } else {
                        item.mSelected = false;
                    }
                }
            }
        } else {
            Log.w(TAG, "changeListSelected(): Error - Download list adapter is NULL!");
        }
    }
    
    /**
     * Shows the checked count and enables the delete button only when it is above zero; for
     * example, 0 disables it and 2 enables it.
     */
    private void updateHeaderCount(int count) {
        String header = getString(
                R.string.multiselect_actionbar_selected_item_count, count);
        mHeader.setText(header);
        if (0 < count) {
            if (null != mDeleteButton) {
                mDeleteButton.setEnabled(true);
            }
        } else {
            if (null != mDeleteButton) {
                mDeleteButton.setEnabled(false);
            }
        }
        
        // Any open popup is closed so its select/deselect label cannot go stale after the count
        // changes.
        dismissPopupView();
    }
    
    /**
     * Dropdown menu item click listener
     */
    private AdapterView.OnItemClickListener mHeaderComboClickListener =
            new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, 
                View view, int position, long id) {
            mPopup.dismiss();
            if (null != mIconStyleListDownloadAdapter) {
                boolean select_all =
                        (mIconStyleListDownloadAdapter.getCount() > 
                                mIconStyleListDownloadAdapter.getSelectedCount());
                mIconStyleListDownloadAdapter.selectAll(select_all); 
                updateHeaderCount(
                        mIconStyleListDownloadAdapter.getSelectedCount());
                mIconStyleListDownloadAdapter.notifyDataSetChanged();     
            }
        }
    };

    private void startAppsPlay() {
       // Opens the store through an implicit action and tells it to show icon packs.
       Intent oIntent = new Intent("com.almero.app.appsplay.action.VIEW");
       oIntent.putExtra(INTENT_KEY_ENTRY_TYPE, ENTRY_TYPE_ICON_PACK);
       startActivity(oIntent);
    }
    
    private final int INVALID_ID = -1; 
    
    private final int RESULT_ICON_STYLE_FACADE = 1;
    
    /**
     * Dispatch order: the download button, then cancel and delete in delete mode, then views
     * without an IconStyleInfo tag (logged), then tagged item views, which toggle a check in
     * delete mode or apply a style otherwise.
     */
    @Override
    public void onClick(View v) {
        int viewId = INVALID_ID;
        if (null != v) {
            viewId = v.getId();
        }

        if (null != v && viewId == R.id.download_button) {
            // Start Apps play
            startAppsPlay();
        } else if (mDisplayDeleteUI && viewId == R.id.cancel) {
            // Cancel
            hideDeleteViews();
        } else if (mDisplayDeleteUI && viewId == R.id.delete) {
            // Delete
            deleteItems();
            if (null != mIconStyleListVegaAdapter) {
                mIconStyleListVegaAdapter.updateIconStyleList(true);
            }
            if (null != mIconStyleListDownloadAdapter) {
                mIconStyleListDownloadAdapter.updateIconStyleList(true);
                mIconStyleListDownloadAdapter.notifyDataSetChanged();
            }
            hideDeleteViews();
            
        } else if (null != v && !(v.getTag() instanceof IconStyleInfo)) {
            Log.e(TAG, "onClick(): Error. View doesn't have IconStyleInfo tag. v=" + v);
            
        } else {
            
            IconStyleInfo iconPackInfo = null;
            if (null != v) {
                iconPackInfo = (IconStyleInfo)v.getTag();
            }
            
            if (null == v || null == iconPackInfo) {
                Log.e(TAG, "onClick(): Error. View(" + v + 
                        ") or IconStyleInfo(" + iconPackInfo + ") is NULL!");
                
            } else if (mDisplayDeleteUI) {
                // The check state lives in the info object, so it survives row recycling.
                iconPackInfo.mSelected = !iconPackInfo.mSelected;
                
                // A tap on the selector view has to update the checkbox that sits in the row's
                // LinearLayout two levels up.
                if (viewId == R.id.icon_style_selector) {
                    LinearLayout parent = null;
                    if (null != v.getParent() && 
                            v.getParent().getParent() instanceof LinearLayout) {
                        parent = (LinearLayout)v.getParent().getParent();
                    }
                    
                    CheckBox ch = null;
                    if (null != parent) {
                        ch = (CheckBox)parent.findViewById(
                                R.id.icon_style_check);
                    }
                    if (null != ch) {
                        ch.setChecked(iconPackInfo.mSelected);
                    }
                }
                
                updateHeaderCount(
                        (null == mIconStyleListDownloadAdapter) ?
                                0 : mIconStyleListDownloadAdapter.getSelectedCount());
                
            } else if (!mbClicked){
                // Set before opening the editor or dialog, so further taps are ignored until a
                // cancel or onResume clears it.
                mbClicked = true;
                mSelectedIconStylePackage = iconPackInfo.mPackage;
                // Facade and text styles go through the edit activity; its result is handled in
                // onActivityResult under RESULT_ICON_STYLE_FACADE.
                if (IconStyle.ICON_STYLE_FACADE.equals(mSelectedIconStylePackage) ||
                        IconStyle.ICON_STYLE_TEXT.equals(mSelectedIconStylePackage)) {
                    Intent facade = new Intent(IconStyle.ACTION_LAUNCH_FACADE_EDIT);
                    facade.putExtra(IconStyle.EXTRA_ENTER_FROM_ICONSTYLE, 
                            true);
                    facade.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    facade.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivityForResult(facade, RESULT_ICON_STYLE_FACADE);
                    
                } else {
                    // A managed dialog: onCreateDialog runs the first time, then onPrepareDialog
                    // runs before every show.
                    showDialog(DIALOG_ID_APPLY);
                }
            }
        }
    }
    
    /**
     * Builds the confirm dialog once; the wallpaper row appears only for the download type, and
     * its checkbox starts checked.
     */
    @Deprecated
    @Override
    protected Dialog onCreateDialog(int id) {
        View view =
            getLayoutInflater().inflate(R.layout.confirm_dialog, null);
        
        if (null != view) {
            
            mIncludeMyIconCheckBox = (CheckBox)view.findViewById(R.id.include_checkbox);
            TextView tv = (TextView)view.findViewById(R.id.popup_content);
            String format = getString(R.string.icon_style_change_popup_content);
            
            IconStyleListAdapter adapter = null;
            // The adapter is chosen by tab index, where 0 is the built-in tab, to look up the name
            // of the tapped package.
            if (0 == mTabHost.getCurrentTab()) {
                adapter = mIconStyleListVegaAdapter;
            } else {
                adapter = mIconStyleListDownloadAdapter;
            }
            IconStyleInfo info = null;
            if (null != adapter) {
                info = adapter.getItem(mSelectedIconStylePackage);
            }
            // An empty name is used when the package is not found in that adapter.
            String popupBody = String.format(format, 
                    (null == info) ? "" : info.mName);
            tv.setText(popupBody);
            
            LinearLayout checkWallpaper =
                    (LinearLayout)view.findViewById(R.id.check_wallpaper);
            mWallpaperCheckBox = (CheckBox)view.findViewById(R.id.wallpaper_checkbox);
            
            if (null != checkWallpaper && null != mWallpaperCheckBox) {
                if (IconStyle.ICON_STYLE_TYPE_DOWNLOAD == mSelectedIconStyleType) {
                    checkWallpaper.setVisibility(View.VISIBLE);
                } else {
                    checkWallpaper.setVisibility(View.GONE);
                }
                mWallpaperCheckBox.setChecked(true);
            }
        } 
        
        AlertDialog.Builder confirmDialog = 
                new AlertDialog.Builder(this)
                .setTitle(R.string.icon_style)
                .setView(view)
                .setNegativeButton(R.string.no, mDialogCancelClickListener)
                .setPositiveButton(R.string.yes, mDialogOkClickListener)
                .setOnCancelListener(mDialogCancelListener)
                .setOnKeyListener(mDialogKeyListener);
        
        return confirmDialog.create();
    }
    
    /**
     * The dialog is reused, so each show rereads the views, unchecks the include box, recomputes
     * the package name and resets the wallpaper row for the current type.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (null != dialog) {
            mIncludeMyIconCheckBox = (CheckBox)dialog.findViewById(
                    R.id.include_checkbox);
            if (null != mIncludeMyIconCheckBox) {
                mIncludeMyIconCheckBox.setChecked(false);
            }
            TextView tv = (TextView)dialog.findViewById(R.id.popup_content);
            String format = getString(R.string.icon_style_change_popup_content);
            
            IconStyleListAdapter adapter = null;
            if (0 == mTabHost.getCurrentTab()) {
                adapter = mIconStyleListVegaAdapter;
            } else {
                adapter = mIconStyleListDownloadAdapter;
            }
            IconStyleInfo info = null;
            if (null != adapter) {
                info = adapter.getItem(mSelectedIconStylePackage);
            }
            String popupBody = String.format(format, 
                    (null == info) ? "" : info.mName);
            if (null != tv) {
                tv.setText(popupBody);
            }
            
            LinearLayout checkWallpaper =
                    (LinearLayout)dialog.findViewById(R.id.check_wallpaper);
            mWallpaperCheckBox = (CheckBox)dialog.findViewById(R.id.wallpaper_checkbox);
            
            if (null != checkWallpaper && null != mWallpaperCheckBox) {
                if (IconStyle.ICON_STYLE_TYPE_DOWNLOAD == mSelectedIconStyleType) {
                    checkWallpaper.setVisibility(View.VISIBLE);
                } else {
                    checkWallpaper.setVisibility(View.GONE);
                }
                mWallpaperCheckBox.setChecked(true);
            }
        }
    }
    
    /**
     * Cancel
     */
    private DialogInterface.OnClickListener mDialogCancelClickListener =
            new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            mbClicked = false;
        }        
    };
    
    /**
     * Cancel: dialog cancelled
     */
    private DialogInterface.OnCancelListener mDialogCancelListener =
            new DialogInterface.OnCancelListener() {
        
        @Override
        public void onCancel (DialogInterface dialog) {
            dialog.cancel();
            mbClicked = false;
        }
    };
    
    /**
     * Cancel: hard key back
     */
    private DialogInterface.OnKeyListener mDialogKeyListener =
            new DialogInterface.OnKeyListener() {
        
        @Override
        public boolean onKey (DialogInterface dialog, int keyCode, 
                KeyEvent event) {
            
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                if (KeyEvent.ACTION_UP == event.getAction()) {
                    dialog.cancel();
                    mbClicked = false;
                }
            }
            
            return false;
        }
    };
    
    /**
     * OK
     */
    private DialogInterface.OnClickListener mDialogOkClickListener =
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();

            boolean restart = false;
            boolean bChangeAllIcons = mIncludeMyIconCheckBox.isChecked();
            IconStyle app = (IconStyle)getApplicationContext();
            boolean currentPackageUpdated = app.isCurrentPackageUpdated();
            // Restart when the package changes, when the applied package was updated, or when the
            // facade is reapplied; for example, reapplying an unchanged built-in style gives
            // false.
            if (!mIconStylePackage.equals(mSelectedIconStylePackage) || currentPackageUpdated) {
                restart = true;
            } else if (IconStyle.ICON_STYLE_FACADE.equals(mIconStylePackage)) {
                restart = true;
            }
            
            if (!mIconStylePackage.equals(mSelectedIconStylePackage)) {
            
                // The mark moves within the adapter of the shown type; the old package's item is
                // only found if it belongs to the same list.
                IconStyleListAdapter listAdapter = 
                        (IconStyle.ICON_STYLE_TYPE_VEGA == mSelectedIconStyleType) ? 
                                mIconStyleListVegaAdapter : mIconStyleListDownloadAdapter;

                IconStyleInfo info = null;

                if (null != listAdapter) {
                    info = listAdapter.getItem(mIconStylePackage);
                }
                if (null != info) {
                    info.mSelected = false;
                }
                if (null != listAdapter) {
                    info = listAdapter.getItem(mSelectedIconStylePackage);
                } else {
                    info = null;
                }
                if (null != info) {
                    info.mSelected = true;
                }
                
                mIconStylePackage = mSelectedIconStylePackage;
                if (null != listAdapter) {
                    listAdapter.setIconStylePackage(mIconStylePackage);
                }
            }
            
            savePreference();
            
            // The wallpaper broadcast goes only to the chosen package, and only for downloaded
            // packs with the box checked; FLAG_INCLUDE_STOPPED_PACKAGES lets it reach a package
            // that is stopped.
            if (mWallpaperCheckBox.isChecked() &&
                    IconStyle.ICON_STYLE_TYPE_DOWNLOAD == mSelectedIconStyleType) {
                Intent iWallpaper = new Intent();
                iWallpaper.setPackage(mIconStylePackage);
                iWallpaper.setAction(IconStyle.ACTION_APPLY_WALLPAPER);
                iWallpaper.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(iWallpaper);
            }
            
            Intent intent = new Intent();
            intent.putExtra(IconStyle.TAG_ICONSTYLE_PACKAGE, mIconStylePackage);
            intent.putExtra(IconStyle.TAG_RESTART_HOME_SCREEN, restart);
            intent.putExtra(IconStyle.TAG_CHANGE_ALL_ICONS, bChangeAllIcons);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            
            // Facade settings travel with the broadcast only when the facade is applied.
            if (IconStyle.ICON_STYLE_FACADE.equals(mIconStylePackage)) {
                intent.putExtra(IconStyle.TAG_ICONSTYLE_BG_OPTION, 
                        mbIconStyleBgOption);
                intent.putExtra(IconStyle.TAG_ICONSTYLE_SHAPE, 
                        mIconStyleShapeIndex);
                intent.putExtra(IconStyle.TAG_ICONSTYLE_OPACITY, 
                        mIconStyleOpacity);
            }

            // Entry from home with home settings still running uses the result action; otherwise
            // the general apply action.
            if (mbEnterFromHome && IconStyle.isHomeSettingsAlive(IconStyleAgent.this)) {
                intent.setAction(IconStyle.ACTION_RESULT_ICON_STYLE);
            } else {
                intent.setAction(IconStyle.ACTION_APPLY_ICON_STYLE);
            }
            
            sendBroadcast(intent);

            finish();
        }
    };

    /**
     * Handles OK from the facade/text editor; the text package keeps the current facade settings,
     * while the facade takes the editor's values.
     */
    @Override
    protected void onActivityResult(int requestCode, 
            int resultCode, Intent data) {
        if (RESULT_OK == resultCode &&
                RESULT_ICON_STYLE_FACADE == requestCode &&
                null != data) {
            boolean bgOption = mbIconStyleBgOption;
            int shapeIndex = mIconStyleShapeIndex;
            int opacity = mIconStyleOpacity;
            
            if (IconStyle.ICON_STYLE_FACADE.equals(mSelectedIconStylePackage)) {
                bgOption = data.getBooleanExtra(
                        IconStyle.EXTRA_BACKGROUND, false);
                shapeIndex = data.getIntExtra(
                        IconStyle.EXTRA_SHAPE, IconStyle.DEFAULT_FACADE_SHAPE_INDEX);
                opacity = data.getIntExtra(
                        IconStyle.EXTRA_OPACITY, IconStyle.DEFAULT_FACADE_OPACITY);
            }

            boolean bChecked = data.getBooleanExtra(
                    IconStyle.EXTRA_INCLUDE_MYSELF, false);
            boolean restart = false;
            
            IconStyle app = (IconStyle)getApplicationContext();
            boolean currentPackageUpdated = app.isCurrentPackageUpdated();
            // For the same facade, restart when the background option flips, or when the
            // background is on and shape or opacity changed; for example, a shape change with the
            // background off and staying off gives no restart.
            if (!mIconStylePackage.equals(mSelectedIconStylePackage) || currentPackageUpdated) {
                restart = true;

            } else if (IconStyle.ICON_STYLE_FACADE.equals(mIconStylePackage) &&
                    (mbIconStyleBgOption != bgOption ||
                            (bgOption && 
                                    (mIconStyleShapeIndex != shapeIndex ||
                                    mIconStyleOpacity != opacity)))) {
                restart = true;
            }
            
            // Stored before savePreference so the new facade settings are written together with
            // the package.
            mbIconStyleBgOption = bgOption;
            mIconStyleShapeIndex = shapeIndex;
            mIconStyleOpacity = opacity;
            
            mIconStylePackage = mSelectedIconStylePackage;
            savePreference();
            
            Intent intent = new Intent();
            intent.putExtra(IconStyle.TAG_ICONSTYLE_PACKAGE, mIconStylePackage);
            intent.putExtra(IconStyle.TAG_RESTART_HOME_SCREEN, restart);
            intent.putExtra(IconStyle.TAG_CHANGE_ALL_ICONS, bChecked);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            
            if (IconStyle.ICON_STYLE_FACADE.equals(mIconStylePackage)) {
                intent.putExtra(IconStyle.TAG_ICONSTYLE_BG_OPTION, 
                        mbIconStyleBgOption);
                intent.putExtra(IconStyle.TAG_ICONSTYLE_SHAPE, 
                        mIconStyleShapeIndex);
                intent.putExtra(IconStyle.TAG_ICONSTYLE_OPACITY, 
                        mIconStyleOpacity);
            }
            
            if (mbEnterFromHome && IconStyle.isHomeSettingsAlive(this)) {
                intent.setAction(IconStyle.ACTION_RESULT_ICON_STYLE);
            } else {
                intent.setAction(IconStyle.ACTION_APPLY_ICON_STYLE);
            }
            
            sendBroadcast(intent);
            
            finish();
        }
    }
    
    public boolean isEnteredFromHome() {
        return mbEnterFromHome;
    }
    
    /**
     * If the activity was entered from home, sends a cancel result
     * and finishes it.
     */
    public void forceFinishActivity() {
        Log.i(TAG, "forceFinishActivity() mbEnterFromHome=" + mbEnterFromHome);
        // A no-op unless the activity was entered from home.
        if (mbEnterFromHome) {
            Intent result = new Intent();
            setResult(RESULT_CANCELED, result);
            finish();
        }
    }
    
    /**
     * Pager adapter
     */
    private class PagerAdapterClass extends PagerAdapter {
        public PagerAdapterClass(Context context) {/* Do nothing */}
        
        @Override
        public int getCount() {
            // One page when downloads are unsupported, two otherwise; the pager then never asks
            // for the download page.
            int cnt = 1;
            if (mSupportDownloadIconStyle) {
                cnt = 2;
            }
            return cnt;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // instantiateItem returns the page view itself, so an identity check is enough.
            return v == o;
        }
        
        /**
         * Looks each page up the first time and caches it in mTabVega or mTabDownload, then adds
         * it to the pager.
         */
        @Override
        public Object instantiateItem(View pager, int position) {
            View view = null;
            if (position == 0) {
                if (mTabVega == null) {
                    mTabVega = (LinearLayout) findViewById(R.id.tab_vega_view);
                    mTabVega.setFocusable(false);
                }
                view = mTabVega;
                
            } else if (position == 1) {
                if (mTabDownload == null) {
                    mTabDownload = (FrameLayout) findViewById(R.id.tab_download_view);
                    mTabDownload.setFocusable(false);
                }
                view = mTabDownload;
            }
          
            ((ViewPager)pager).addView(view, 0);
            return view;
        }
        
        /**
         * Only detaches the view; the cached field keeps it, so a later instantiateItem adds the
         * same view back.
         */
        @Override 
        public void destroyItem(View pager, int position, Object object) {
            View view = null;
            if (null != object && null != pager &&
                    pager instanceof ViewPager &&
                    object instanceof View) {
                
                view = (View)object;
                ((ViewPager)pager).removeView(view);
                
            }
        }
    }
    
}
