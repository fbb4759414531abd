/*
 * Backs the list of icon style packages on the IconStyleAgent screen and builds one of two cached
 * lists of IconStyleInfo. One list holds the installed packages from
 * IconStyle.ICON_STYLE_VEGA_LIST; the other holds the packages recorded in IconStyleProvider. For
 * each package it opens a package context, reads the theme_title string and the theme_preview
 * drawable through the shared mResContext/mIconStyleRes fields, then clears them. Nothing is built
 * until updateIconStyleList runs, so getCount reports 0 before that. getView binds entries to
 * recycled rows, switching between a focusable selector image and a check box by the agent's
 * delete mode, and sends clicks to the context.
 */
package com.almero.app.iconstyleagent;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The context given to the constructor must be both an IconStyleAgent and a View.OnClickListener,
 * because the constructor and getView cast it to each.
 */
public class IconStyleListAdapter extends BaseAdapter {
    private static final String TAG = "IconStyleListAdapter";
    private static final boolean LOGD = false;    

    private Context mContext;
    private ContextWrapper mContextWrapper = null;
    /**
     * Shared scratch state for reading one package's resources, set by initIconStyleContext and
     * cleared by releaseIconStyleContext, so at most one package is open at a time.
     */
    private Context mResContext;
    private final LayoutInflater mInflater;
    private Resources mIconStyleRes;
    private String mIconStylePackage;
    private boolean mbUseBlackTheme;
    /**
     * Chooses which list setupIconStyleList builds, by comparison with
     * IconStyle.ICON_STYLE_TYPE_VEGA.
     */
    private int mSelectedIconStyleType;
    private ArrayList<IconStyleInfo> mIconStyleVegaList;
    /**
     * Cache flags: once set, setupIconStyleList reuses the built list until
     * updateIconStyleList(true) clears them.
     */
    private boolean mIconStyleVegaListInitialized;
    private ArrayList<IconStyleInfo> mIconStyleDownloadList;
    private boolean mIconStyleDownloadListInitialized;
    /**
     * Points at whichever of the two lists is active; every accessor reads this field, and it
     * stays null until the first setupIconStyleList.
     */
    private ArrayList<IconStyleInfo> mIconStyleList;
    
    /**
     * Resource names each style package is expected to define, looked up by name in that package's
     * own resources.
     */
    final String ICON_STYLE_FIELD_NAME = "theme_title";
    final String ICON_STYLE_FIELD_PREVIEW = "theme_preview";
    
    final String TYPE_STRING = "string";
    final String TYPE_DRAWABLE = "drawable";
    
    public IconStyleListAdapter(Context context, int type, String packagename) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mContextWrapper = new ContextWrapper(mContext);
        // The black theme is read once here; every row inflated later uses it for the title colour
        // and the selector background.
        mbUseBlackTheme = ((IconStyleAgent)context).getUseBlackTheme();
        mSelectedIconStyleType = type;
        mIconStylePackage = packagename;
        mIconStyleVegaListInitialized = false;
        mIconStyleDownloadListInitialized = false;
    }

    /**
     * Only the stored package changes here: mSelected on existing entries is set when a list is
     * built, so it stays as it is until a forced updateIconStyleList rebuilds the list.
     */
    public void setIconStylePackage(String packagename) {
        mIconStylePackage = packagename;
        notifyDataSetChanged();
    }
    
    
    private void setupIconStyleList() {
        // Type 0 is the built-in Vega icon style list; anything else is the downloaded list
        if( mSelectedIconStyleType == IconStyle.ICON_STYLE_TYPE_VEGA ) {
            if( !mIconStyleVegaListInitialized ) {
                mIconStyleVegaList = new ArrayList<IconStyleInfo>();
                // The entry id is the index in ICON_STYLE_VEGA_LIST, not the position in the built
                // list: if the second of three packages is missing, the ids are 0 and 2, so
                // getItemId(1) returns 2.
                for( int i=0; i<IconStyle.ICON_STYLE_VEGA_LIST.size(); i++ ) {
                    String packagename = IconStyle.ICON_STYLE_VEGA_LIST.get(i);
                    boolean selected = packagename.equals(mIconStylePackage);
                    
                    boolean isInstalled = false;
                    // getApplicationInfo throws NameNotFoundException for a package that is not
                    // installed, which leaves isInstalled false so the entry is skipped with a
                    // warning.
                    try {
                        ApplicationInfo appInfo = 
                            mContext.getPackageManager().getApplicationInfo( packagename, 0 );

                        if( appInfo != null ) {
                            isInstalled = true;
                        }
                     } catch( PackageManager.NameNotFoundException e ) {
                     }
                     if( !isInstalled ) {
                         Log.w(TAG, "setupIconStyleList(): Package not installed "+packagename);
                         continue;
                     }
                     
                     // The context must be opened before the two reads and released after them,
                     // since both reads go through the shared mIconStyleRes.
                     initIconStyleContext( packagename );

                     String name = getIconStyleName( packagename );
                     Drawable preview = getIconStylePreview( packagename );
                     
                     
                     releaseIconStyleContext( packagename );
                     
                     // Unlike the downloaded list, a Vega entry is kept even when its name or
                     // preview could not be read, so it may carry null values.
                     IconStyleInfo iconPackInfo = new IconStyleInfo(i, packagename, name, preview, selected);
                     
                     mIconStyleVegaList.add(iconPackInfo);
                     
                }
                mIconStyleVegaListInitialized = true;
            }
            mIconStyleList = mIconStyleVegaList;
        } else {
            if( !mIconStyleDownloadListInitialized ) {
                loadUserIconStyles();
                mIconStyleDownloadListInitialized = true;
            }
            mIconStyleList = mIconStyleDownloadList;  
        }
    }
    
    
    /**
     * Rebuilds mIconStyleDownloadList from every row of IconStyleProvider and uses each row's _id
     * as the entry id. A row whose name or preview cannot be read is dropped, and an exception on
     * one row is logged before the loop moves on. A failing query leaves the list empty rather
     * than null.
     */
    private void loadUserIconStyles() {
        mIconStyleDownloadList = new ArrayList<IconStyleInfo>();
        
        Cursor c;

        ContentResolver cr = mContext.getContentResolver();

        try {
            c = cr.query(IconStyleProvider.IconStyles.CONTENT_URI, 
                    null, 
                    null,
                    null, 
                    null);
        
            if (c != null) {
                try {
                    // getColumnIndexOrThrow throws if the provider lacks these columns; the outer
                    // catch then logs it, the list stays empty, and finally still closes the
                    // cursor.
                    final int field_id = c.getColumnIndexOrThrow("_id");
                    final int field_package = c.getColumnIndexOrThrow("package");
        
                    for (int i = 0; c != null && c.moveToNext(); i++) {
                        try {
                            int id = c.getInt( field_id );
                            String packagename = c.getString( field_package );
                            
                            initIconStyleContext( packagename );
                            
                            String name = getIconStyleName( packagename );
                            Drawable preview = getIconStylePreview( packagename );
                            
                            releaseIconStyleContext( packagename );
                            boolean selected = false;
                            
                            // The package read from the cursor may be null, so equals is called on
                            // it only after the null check.
                            if( packagename != null && packagename.equals(mIconStylePackage) ) {
                                selected = true;
                            }

                            if ( (name != null) && (preview != null) ) {
                                IconStyleInfo info = new IconStyleInfo(id, packagename, name, preview, selected);
    
                                mIconStyleDownloadList.add(info);
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "loadUserIconStyles(): IconStyle item loading interrupted : " + e);
                        }
                    }
                } finally {
                    if(c!=null) c.close();
                }
            }
        } catch (Exception e) {
           Log.e(TAG, "loadUserIconStyles(): IconStyle loading cursor interrupted : " + e);
        }
    }
    
    private void initIconStyleContext( String packagename ) {
        try {
            // On failure both fields keep their previous values; after releaseIconStyleContext
            // those are null, so the reads that follow fail and return null.
            mResContext = mContextWrapper.createPackageContext(packagename,0);
            mIconStyleRes = mResContext.getResources();
        } catch(Exception e) {
            Log.e(TAG, "initIconStyleContext("+packagename+") got exception: ", e );
        }
    }
    /**
     * The package argument is not used; clearing both fields drops the references to the last
     * package's context and resources.
     */
    private void releaseIconStyleContext( String packagename ) {
        mIconStyleRes = null;
        mResContext = null;
    }

    /**
     * Resolves the theme_title id by name and reads its text; a missing resource makes getText
     * throw, which is logged, and null is returned. If no resources are open, it opens the context
     * itself and does not release it.
     */
    private String getIconStyleName( String packagename ) {
        String name = null;
        if( mIconStyleRes == null ) {
            initIconStyleContext(packagename);
        }
        try {
            int id = mIconStyleRes.getIdentifier(ICON_STYLE_FIELD_NAME, TYPE_STRING, packagename);
            name = mIconStyleRes.getText(id).toString();
        } catch( Exception e ) {
            Log.e(TAG, "getIconStyleName("+packagename+") got exception: ", e );
        }
        return name;
    }
    /**
     * Same lookup as getIconStyleName, but for the theme_preview drawable; any failure returns
     * null.
     */
    private Drawable getIconStylePreview( String packagename ) {
        Drawable preview = null;
        if( mIconStyleRes == null ) {
            initIconStyleContext(packagename);
        }
        try {
            int id = mIconStyleRes.getIdentifier(ICON_STYLE_FIELD_PREVIEW, TYPE_DRAWABLE, packagename);
            preview = mIconStyleRes.getDrawable(id);
        } catch( Exception e ) {
            Log.e(TAG, "getIconStylePreview("+packagename+") got exception: ", e);
        }
        return preview;
    }
    
     /**
      * force=true clears both cache flags, so the active list is read again from the package
      * manager or provider; false builds only a list that was never built. notifyDataSetChanged is
      * not called here.
      */
     public void updateIconStyleList( boolean force ) {
        if( force ) {
            mIconStyleVegaListInitialized = false;
            mIconStyleDownloadListInitialized = false;
        }
        setupIconStyleList();
    }


    /**
     * {@inheritDoc}
     */
    public int getCount() {
        return (mIconStyleList != null) ? (mIconStyleList.size()) : 0;
    }
    
    public Object getItem(int position) {
        // Positions that are negative or past the end return null instead of throwing.
        if ((mIconStyleList != null) && (mIconStyleList.size() > position) && (position >= 0)) {
            return mIconStyleList.get(position);
        } else 
            return null;
    }

    /**
     * Returns the first entry in the active list whose mPackage equals packageName, or null for a
     * null name or no match.
     */
    public IconStyleInfo getItem(String packageName) {
        IconStyleInfo target = null;
        
        if( packageName == null ) {
            return target;
        }

        for( IconStyleInfo info : mIconStyleList ) {
            if( info != null ) {
                if( packageName.equals( info.mPackage ) ) {
                    target = info;
                    break;
                }
            }
        }
        return target;
    }
    

    /**
     * {@inheritDoc}
     */
    public long getItemId(int position) {
        // The returned mId is a list index for Vega entries and the provider _id for downloaded
        // ones; -1 when there is no list or the position is past the end.
        return ((mIconStyleList != null) && (mIconStyleList.size() > position)) ? (mIconStyleList.get(position).mId) : -1;
    }
    
    /**
     * Counts entries of the active list whose mSelected is true; 0 when no list is built.
     */
    public int getSelectedCount() {
        int count = 0;
        if( mIconStyleList != null ) {
            for( IconStyleInfo info : mIconStyleList ) {
                if( info.mSelected ) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Sets mSelected on every entry of the active list without calling notifyDataSetChanged, so
     * visible rows keep their state until they are redrawn.
     */
    public void selectAll(boolean mode) {
        for( IconStyleInfo info : mIconStyleList ) {
            info.mSelected = mode;
        };
    }
    public void selectAll() {
        selectAll( true );
    }
    public void deselectAll() {
        selectAll( false );
    }


    /**
     * {@inheritDoc}
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        // Without a parent there is nothing to inflate into, so the given view, possibly null, is
        // returned unchanged.
        if( parent == null) {
            return convertView;
        }

        ViewHolder holder;
        IconStyleInfo iconPackInfo = null;

        if( (mIconStyleList != null) && (mIconStyleList.size() > position) ) {
            iconPackInfo = mIconStyleList.get(position);
        }
        if( iconPackInfo == null ) {
            Log.e(TAG,"getView(): Error. iconPackInfo is NULL!");
            return null;
        }
        
        // Listeners and theme colours are applied only when a row is inflated; recycled rows keep
        // them, and only the per-item values below are bound again.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.iconstyle_item, parent, false);
            
            holder.title = (TextView)convertView.findViewById(R.id.icon_style_title);
            if( holder.title != null ) {
                if( mbUseBlackTheme ) {
                    holder.title.setTextColor(0xFFFFFFFF);
                    holder.title.setShadowLayer(0.02f, 1.0f, 0.0f, 0x5B000000);
                }
            }
            
            holder.iconStyleView = (ImageView)convertView.findViewById(R.id.icon_style_selector);
            if( holder.iconStyleView != null ) {
                // The context receives clicks on both the image and the check box and finds the
                // entry through the view tag set below.
                holder.iconStyleView.setOnClickListener((View.OnClickListener)mContext);
                holder.iconStyleView.setOnFocusChangeListener(mFocusUpdateListener);
            }
            
            holder.iconStylePreview = (ImageView)convertView.findViewById(R.id.icon_style_preview);

            CheckBox ch = (CheckBox)convertView.findViewById(R.id.icon_style_check);
            ch.setOnClickListener((View.OnClickListener)mContext);
            holder.iconStyleCheck = ch;
            

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Update the icon style item info.
        boolean isDeleteMode = ((IconStyleAgent)mContext).isDeleteMode();
       
        // In delete mode the check box shows mSelected and the image loses focus and highlight;
        // otherwise the check box is hidden and the image highlight follows mSelected.
        if( isDeleteMode ) {
            
            // ImageView is to be changed into CheckBox
            if( holder.iconStyleView != null ) {
                holder.iconStyleView.setFocusable(false);
                holder.iconStyleView.setSelected(false);
            }
            if( holder.iconStyleCheck != null ) {
                holder.iconStyleCheck.setVisibility(View.VISIBLE);
                holder.iconStyleCheck.setChecked(iconPackInfo.mSelected);
            }
                    
        } else {
            // ImageView is shown
            if( holder.iconStyleView != null ) {
                holder.iconStyleView.setFocusable(true);
                holder.iconStyleView.setSelected(iconPackInfo.mSelected);
            }
            if( holder.iconStyleCheck != null ) {
                holder.iconStyleCheck.setVisibility(View.GONE);
            }
        }

        if( holder.title != null ) {
            holder.title.setText(iconPackInfo.mName);
        }
        if( holder.iconStyleView != null ) {
            // A recycled row may still hold the focus background of the row it showed before.
            holder.iconStyleView.setBackgroundResource(mbUseBlackTheme ?
                    R.drawable.icon_style_selector_black : R.drawable.icon_style_selector);
            holder.iconStyleView.setContentDescription(iconPackInfo.mName);
            // The tag carries the entry to the click listener and to mFocusUpdateListener.
            holder.iconStyleView.setTag(iconPackInfo);
        }
        if( holder.iconStyleCheck != null ) {
            holder.iconStyleCheck.setTag(iconPackInfo);
        }

        if( holder.iconStylePreview != null ) {
            holder.iconStylePreview.setImageDrawable(iconPackInfo.mPreview);
        }

        return convertView;
    }
    
    /**
     * Uses ArrayList.indexOf on the active list, so the result depends on IconStyleInfo equality;
     * -1 when no list is built or the entry is absent.
     */
    public int indexOf(IconStyleInfo info) {
        int idx = -1;
        if( mIconStyleList!=null ) {
            idx = mIconStyleList.indexOf(info);
        }
        return idx;
    }
    
    /**
     * Holds a row's child views in the row's tag, so getView skips findViewById for recycled rows.
     */
    private class ViewHolder {
        public ImageView    iconStyleView;
        public ImageView  iconStylePreview;
        public TextView title;
        public CheckBox iconStyleCheck;
    }

    // Swaps the selected item's background depending on focus, outside delete mode
    private  View.OnFocusChangeListener mFocusUpdateListener = new View.OnFocusChangeListener() {
        // A selected entry's image gets the theme's selector when it gains focus and
        // panel_bg_selected when it loses focus; unselected entries and delete mode leave the
        // background alone.
        public void onFocusChange(View v, boolean hasFocus) {          
            final boolean isDeleteMode = ((IconStyleAgent)mContext).isDeleteMode();
            
            if( !isDeleteMode ) {
                Object obj = v.getTag();
                if( obj instanceof IconStyleInfo ) {
                    IconStyleInfo info = (IconStyleInfo)obj;
                    if( info.mSelected ) {
                        v.setBackgroundResource(hasFocus ? (mbUseBlackTheme ? R.drawable.icon_style_selector_black
                                : R.drawable.icon_style_selector) : R.drawable.panel_bg_selected);
                    }
                }
                
            }
        }            
    };
}
