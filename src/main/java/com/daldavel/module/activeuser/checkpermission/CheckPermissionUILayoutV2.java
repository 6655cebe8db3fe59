/*
 * Builds a full-screen Android view that lists which of nine named permission groups the host app
 * requests, each with a localized title and description, plus an OK button that reports completion
 * to an optional listener. The constructor resolves a language code, inflates the layout into this
 * view, installs it as the activity's content and collects the group names before calling resetUI.
 * resetUI applies the language, scales font sizes from a 1440-pixel baseline, rebuilds one item
 * layout per group, and after the first layout pass shrinks the header title and button text if it
 * does not fit. On a configuration change the layout is re-inflated and resetUI runs again on the
 * same group list.
 */
package com.daldavel.module.activeuser.checkpermission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class CheckPermissionUILayoutV2 extends LinearLayout
{
	private static final Logger logger = LoggerGroup.createLogger("ActiveUser");
	
	/**
	 * Callback fired by finish(), which runs when the OK button is clicked.
	 */
	public interface OnFinishedListener
	{
		public void onFinished();
	}
	
	/**
	 * Application context, used for resource and string lookups by name; activity is used to
	 * create views, set content and query the package manager.
	 */
	private Context context;
	private Activity activity;
	private OnFinishedListener finishedListener;
	
	private LinearLayout rootView;	
	private LinearLayout permissionLayoutTop;
    private TextView permissionLayoutTopTitle;
	private LinearLayout permissionLayoutContentView;
	private TextView permissionLayoutButtonOK;
	
	/**
	 * Item layouts built by the last resetUI, kept so the next call can empty and discard them.
	 */
	private ArrayList<LinearLayout> textViewArr;
    /**
     * Deduplicated group names, filled once in the constructor; their order comes from a HashSet,
     * not from the order of the requested permissions.
     */
    private ArrayList<String> permissionList;
    
    private int screenWidth;
    private int screenHeight;
    private boolean isLandscape = false;
	
    /**
     * Resolved once in the constructor and reapplied by every resetUI through setLanguage.
     */
    private String language;

    /**
     * Without a listener, clicking OK does nothing visible, because finish() only notifies the
     * listener.
     */
    public CheckPermissionUILayoutV2(Activity activity)
    {
        this(activity, null);
    }
    
	public CheckPermissionUILayoutV2(Activity activity, OnFinishedListener finishedListener)
	{
	    super(activity);
	    	    
	    this.activity = activity;
	    this.context = activity.getApplicationContext();
	    this.finishedListener = finishedListener;
	    
        // The game language is tried first, then the ModuleManager language, and finally "en", so
        // language is never empty or null afterwards.
        this.language = ModuleManager.getDatas(activity).getGameLanguage();
        if(TextUtils.isEmpty(language))
            language = ModuleManager.getDatas(activity).getLanguage();
        if(TextUtils.isEmpty(language))
            language = "en";
	    
	    // With a non-null root, inflate attaches the layout to this view and returns the root, so
	    // rootView is this view itself. The layout id is looked up by name at runtime.
	    rootView = (LinearLayout)inflate(activity, context.getResources().getIdentifier("checkpermission_layout_v2","layout", context.getPackageName()), this);
	    activity.setContentView(rootView);

	    // Must run before resetUI, which reads permissionList to build the items.
	    checkPermissionGroup(activity);
	    
	    // Created before resetUI so its cleanup loop sees an empty list on the first call.
	    textViewArr = new ArrayList<LinearLayout>();
	    
	    resetUI();
	}
	
    /**
     * Only notifies the listener; it neither removes this view nor closes the activity.
     */
    public void finish()
    {
        if(finishedListener != null)
            finishedListener.onFinished();
    }
	
	/**
	 * The group list is not re-read here; only the views are rebuilt for the new orientation and
	 * size.
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);	    
	    // inflate attaches into this view, so without clearing first the old children would remain
	    // and the new layout would be appended after them.
	    removeAllViews();
	    rootView = (LinearLayout) inflate(activity, context.getResources().getIdentifier("checkpermission_layout_v2","layout", context.getPackageName()), this);
        activity.setContentView(rootView);
        resetUI();
	}
	
	/**
	 * Rebuilds every visible element from the current screen size, orientation, language and
	 * permissionList; it must run on a freshly inflated layout because it looks up the four child
	 * views by id.
	 */
	private void resetUI()
	{
        // Applied first so the getString calls below resolve in the chosen locale.
        setLanguage(language);
	    permissionLayoutTop = findViewById(context.getResources().getIdentifier("permissionLayoutTop","id", context.getPackageName()));
        permissionLayoutTopTitle = findViewById(context.getResources().getIdentifier("permissionLayoutTopTitle","id", context.getPackageName()));        
        permissionLayoutContentView = findViewById(context.getResources().getIdentifier("permissionLayoutContentView","id", context.getPackageName()));
        permissionLayoutButtonOK = findViewById(context.getResources().getIdentifier("permissionLayoutButtonOK","id", context.getPackageName()));
        
        
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels; 
        
        // The scale uses the screen side measured along the 1440 baseline: width in portrait,
        // height otherwise. For example, 1080x1920 in portrait gives 1080/1440 = 0.75.
        int orientation = context.getResources().getConfiguration().orientation;
        float ratio = 1;
        if(orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            ratio = (float)screenWidth / 1440;
        }
        else
        {
            ratio = (float)screenHeight / 1440;
        }
        
        // Any orientation other than landscape, including undefined, is laid out like portrait,
        // even though the ratio above used the height in that case.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
            isLandscape = true;
        else
            isLandscape = false;

        logger.d("[CheckPermissionUILayoutV2] screenWidth : " + screenWidth + " screenHeight : " + screenHeight);
        logger.d("[CheckPermissionUILayoutV2] ratio : " + ratio);
        logger.d("[CheckPermissionUILayoutV2] isLandscape : " + isLandscape);
        
        int gravityType;
        
        // Landscape aligns content to the start, or to the end for exactly "ar"; portrait centres
        // it both ways.
        if(isLandscape)
        {
            if (language.equals("ar"))
                gravityType = Gravity.END | Gravity.CENTER_VERTICAL;
            else 
                gravityType = Gravity.START | Gravity.CENTER_VERTICAL;
        }
        else
        {
            gravityType = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL; 
        }
        
        permissionLayoutTop.setGravity(gravityType);
        
        // The US locale guarantees a '.' decimal separator, so the formatted text can be parsed
        // back by new Float regardless of the device locale.
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        formatter.setMaximumFractionDigits(1); //표시할 소수점 이하 자릿수     
        formatter.setMinimumFractionDigits(1);    

        // setRoundingMode exists only from API 9, which is the first level above FROYO; older
        // devices keep the formatter's default rounding.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) { 
            formatter.setRoundingMode(RoundingMode.HALF_DOWN); 
        }
        
        // The ratio is cut to one decimal and capped at 1.0. For example, 0.75 formats as "0.7"
        // under HALF_DOWN, and a 1600-pixel side gives 1.11, which becomes "1.1" and is then
        // capped to 1.0.
        float formatedFloat = new Float(formatter.format(ratio));
        if(formatedFloat > 1.0f)
            ratio = 1.0f;
        else
            ratio = formatedFloat;
        
        logger.d("[CheckPermissionUILayoutV2] formatedFloat : " + formatedFloat);
        logger.d("[CheckPermissionUILayoutV2] change ratio : " + ratio);
        
        // Pixel sizes at the 1440 baseline, scaled by ratio. At a ratio of 0.7 the title becomes
        // 60.2px and the button 56px.
        float permissionLayoutTopFontSize = 86;
        float permissionLayoutBottomFontSize = 80;
                
        permissionLayoutTopTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, permissionLayoutTopFontSize * ratio);
        // Both header strings are upper-cased with Locale.US rules rather than those of the chosen
        // language.
        permissionLayoutTopTitle.setText(context.getString(context.getResources().getIdentifier("hive_permission_ui_title", "string", context.getPackageName())).toUpperCase(Locale.US));
        permissionLayoutTopTitle.setGravity(gravityType);
                
        permissionLayoutButtonOK.setTextSize(TypedValue.COMPLEX_UNIT_PX, permissionLayoutBottomFontSize * ratio);
        permissionLayoutButtonOK.setText(context.getString(context.getResources().getIdentifier("hive_permission_ui_ok", "string", context.getPackageName())).toUpperCase(Locale.US));
        permissionLayoutButtonOK.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v)
            {
                finish();
            }
            
        });
                
        
        
        // Empties the previous item layouts and the content container so repeated calls do not
        // stack duplicate items.
        if(textViewArr != null)
        {
            for(LinearLayout view : textViewArr)
            {
                view.removeAllViews();
            }
            textViewArr.clear();
            permissionLayoutContentView.removeAllViews();
        }
        // getContentsStr is called up to four times per group. A group is shown only when both its
        // title and its description are non-empty.
        int count = permissionList.size();
        for(int i = 0; i<count;i++)
        {
            if(!TextUtils.isEmpty(getContentsStr(permissionList.get(i), 0)) && !TextUtils.isEmpty(getContentsStr(permissionList.get(i), 1)))
            {                
                LinearLayout permissonItemLayout = new LinearLayout(activity);
                permissonItemLayout.setOrientation(LinearLayout.VERTICAL);
                permissonItemLayout.setGravity(gravityType);
                
                // In landscape the item title drops to the description size, 60px at the baseline.
                float permissonTitleFontSize = 80;
                float permissonDescFontSize = 60;
                if(isLandscape)
                    permissonTitleFontSize = permissonDescFontSize;
                
                TextView permissionTextViewTitle = new TextView(activity);
                permissionTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, permissonTitleFontSize * ratio);
                permissionTextViewTitle.setTextColor(Color.parseColor("#222222"));
                permissionTextViewTitle.setTypeface(null, Typeface.BOLD);
                LinearLayout.LayoutParams layoutParmas = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                permissionTextViewTitle.setLayoutParams(layoutParmas);
                permissionTextViewTitle.setText(getContentsStr(permissionList.get(i), 0));
                
                // Gap between an item's title and its description: 2.3% of the screen height in
                // portrait, for example (int)(1920*0.023) = 44px, and 2.1% in landscape.
                LinearLayout TitleMarginLayout = new LinearLayout(activity);
                int titleHeight = 0;
                if(isLandscape)
                {
                    titleHeight = (int) (screenHeight * 0.021);
                }
                else
                    titleHeight = (int) (screenHeight * 0.023);
                
                LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        titleHeight);
                TitleMarginLayout.setLayoutParams(titleLayoutParams);
                
                TextView permissionTextViewDesc = new TextView(activity);
                permissionTextViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, permissonDescFontSize * ratio);
                permissionTextViewDesc.setTextColor(Color.parseColor("#222222"));
                permissionTextViewDesc.setTypeface(null, Typeface.ITALIC);
                LinearLayout.LayoutParams layoutParmasDesc = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                permissionTextViewDesc.setLayoutParams(layoutParmasDesc);
                permissionTextViewDesc.setText(getContentsStr(permissionList.get(i), 1));
                
                permissionTextViewTitle.setGravity(gravityType);
                permissionTextViewDesc.setGravity(gravityType);
                
                permissonItemLayout.addView(permissionTextViewTitle);
                permissonItemLayout.addView(TitleMarginLayout);
                permissonItemLayout.addView(permissionTextViewDesc);
                
                // The trailing spacer is added to every item whose index is not the last index of
                // permissionList. For example, a 1920-pixel portrait height gives
                // (int)(1920*0.063) = 120px.
                if(i < count-1)
                {
                    LinearLayout marginView = new LinearLayout(activity);
                    int height = 0;
                    if(isLandscape)
                    {
                        height = (int) (screenHeight * 0.042);
                    }
                    else
                        height = (int) (screenHeight * 0.063);
                    
                    LinearLayout.LayoutParams marginLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            height);
                    marginView.setLayoutParams(marginLayoutParams);
                    permissonItemLayout.addView(marginView);
                }
                                
                // Tracked so the next resetUI can clear it.
                textViewArr.add(permissonItemLayout);
                permissionLayoutContentView.addView(permissonItemLayout);
            }            
        }      
        
        // Runs after the next layout pass, when measured sizes exist. The listener removes itself
        // first so it fires only once per resetUI.
        permissionLayoutButtonOK.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // removeOnGlobalLayoutListener exists only from API 16; earlier devices
                        // need the older, deprecated name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        {
                            permissionLayoutButtonOK.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        else
                        {
                            permissionLayoutButtonOK.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        int topLayoutH = permissionLayoutTopTitle.getMeasuredHeight();
                        int bottomH = permissionLayoutButtonOK.getMeasuredHeight();
                        
                        // When the measured height is smaller than the height the lines need, the
                        // text is scaled by that shortfall. For example, a 100px view holding 2
                        // lines of 60px gives a rate of 100/120, so a 60px text size becomes 50px.
                        if(topLayoutH < permissionLayoutTopTitle.getLineHeight() * permissionLayoutTopTitle.getLineCount())
                        {
                            float rate = (float) topLayoutH / (permissionLayoutTopTitle.getLineHeight() * permissionLayoutTopTitle.getLineCount());
                            permissionLayoutTopTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, permissionLayoutTopTitle.getTextSize() * rate);
                        }
                        else
                        {
                            logger.d("[CheckPermissionUILayoutV2] topView text size is not change.");
                        }
                        
                        // The same fit check is applied to the OK button; the content items are
                        // never resized this way.
                        if(bottomH < permissionLayoutButtonOK.getLineHeight() * permissionLayoutButtonOK.getLineCount())
                        {
                            float rate = (float) bottomH / (permissionLayoutButtonOK.getLineHeight() * permissionLayoutButtonOK.getLineCount());
                            permissionLayoutButtonOK.setTextSize(TypedValue.COMPLEX_UNIT_PX, permissionLayoutButtonOK.getTextSize() * rate);
                        }                                                 
                    }

                });        
	}
	
    /**
     * Replaces the locale in a copy of the current configuration and pushes it into the
     * application context's Resources, so later lookups through that context anywhere in the app
     * use this locale. For example, "zh-hans" and "zh-hant" map to the Chinese script locales, and
     * any other code such as "ko" becomes new Locale("ko").
     */
    public void setLanguage(String lang) {                
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = new Configuration(resources.getConfiguration());
        
        switch (lang) {
        case "zh-hans": configuration.locale = Locale.SIMPLIFIED_CHINESE;                
            break;
        case "zh-hant": configuration.locale = Locale.TRADITIONAL_CHINESE;              
            break;
        default: configuration.locale = new Locale(lang);
        }
        
        logger.d("[CheckPermissionUILayoutV2] setLanguage lang : " + lang + " locale : " + configuration.locale);
        
        context.getResources().updateConfiguration(configuration, displayMetrics);
    }
    
    
    /**
     * Reads the permissions requested by this app's own package and keeps the group name of each
     * one that belongs to the nine groups listed below. If the package requests no permissions,
     * requestedPermissions is null, the loop throws, the outer catch logs it, and the list stays
     * empty.
     */
    private void checkPermissionGroup(Context context) {
        permissionList = new ArrayList<String>();

        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissionArr = packageInfo.requestedPermissions;

            for (String element : permissionArr) {
                try {
                    // A permission the system cannot resolve throws here; the inner catch logs it
                    // and moves on to the next permission.
                    PermissionInfo pi = activity.getPackageManager().getPermissionInfo(element, 0);
                    PermissionGroupInfo groupInfo = activity.getPackageManager().getPermissionGroupInfo(pi.group, 0);

                    logger.d("[CheckPermissionUILayoutV2] permission name : " + pi.name);
                    logger.d("[CheckPermissionUILayoutV2] permission level : " + pi.protectionLevel);

                    // Permissions without group information are skipped.
                    if (groupInfo == null) {
                        logger.d("[CheckPermissionUILayoutV2] info null.");
                        continue;
                    }

                    String permissionGroupName = groupInfo.name;
                    logger.d("[CheckPermissionUILayoutV2] permission group name : " + groupInfo.name);

                    // Only these nine group names are kept, and getContentsStr has a string pair
                    // for each of them.
                    if (permissionGroupName.equals("android.permission-group.PHONE")
                            || permissionGroupName.equals("android.permission-group.STORAGE")
                            || permissionGroupName.equals("android.permission-group.CONTACTS")
                            || permissionGroupName.equals("android.permission-group.MICROPHONE")
                            || permissionGroupName.equals("android.permission-group.LOCATION")
                            || permissionGroupName.equals("android.permission-group.CAMERA")
                            || permissionGroupName.equals("android.permission-group.CALENDAR")
                            || permissionGroupName.equals("android.permission-group.SMS")
                            || permissionGroupName.equals("android.permission-group.SENSORS"))
                    {
                        permissionList.add(permissionGroupName);
                    }
                } catch (Exception e) {
                    logger.d("[CheckPermissionUILayoutV2] exception " + e.toString());
                }
            }

        } catch (Exception e) {
            logger.d("[CheckPermissionUILayoutV2] exception2 " + e.toString());
            e.printStackTrace();
        }

        // Several requested permissions can share one group, so duplicates are collapsed here.
        // This also leaves the list in HashSet iteration order.
        HashSet<String> hs = new HashSet<String>(permissionList);       
        
        permissionList.clear();        
        permissionList.addAll(hs);        
        
        logger.d("[CheckPermissionUILayoutV2] permissionList : " + permissionList.toString());
    }
	
	
	/**
	 * Returns the localized title for pos 0 or the description for pos 1 of a group name. An
	 * unrecognised name yields "" for both, which resetUI treats as "do not show". Any pos other
	 * than 0 or 1 throws IndexOutOfBoundsException.
	 */
	private String getContentsStr(String type, int pos)
	{
	    ArrayList<String> contentList = new ArrayList<String>();
	    
	    String title = "";
	    String desc = "";
	    
	    switch(type)
	    {
		case "android.permission-group.CONTACTS":
		{
		    // Resource names are resolved at runtime. A name with no matching string gives id 0,
		    // and getString then throws, which propagates out of resetUI.
		    title = context.getString(context.getResources().getIdentifier("hive_permission_contacts_title", "string", context.getPackageName()));
		    desc = context.getString(context.getResources().getIdentifier("hive_permission_contacts_desc", "string", context.getPackageName()));
		    break;
		}
		case "android.permission-group.PHONE":
		{
		    title = context.getString(context.getResources().getIdentifier("hive_permission_phone_title", "string", context.getPackageName()));
		    desc = context.getString(context.getResources().getIdentifier("hive_permission_phone_desc", "string", context.getPackageName()));
		    break;        
		}
		case "android.permission-group.CALENDAR":
		{
		    title = context.getString(context.getResources().getIdentifier("hive_permission_calendar_title", "string", context.getPackageName()));
		    desc = context.getString(context.getResources().getIdentifier("hive_permission_calendar_desc", "string", context.getPackageName()));
		    break;        
		}
		case "android.permission-group.CAMERA":
		{
		    title = context.getString(context.getResources().getIdentifier("hive_permission_camera_title", "string", context.getPackageName()));
		    desc = context.getString(context.getResources().getIdentifier("hive_permission_camera_desc", "string", context.getPackageName()));
		    break;        
		}
		case "android.permission-group.SENSORS":
		{
		    title = context.getString(context.getResources().getIdentifier("hive_permission_sensors_title", "string", context.getPackageName()));
		    desc = context.getString(context.getResources().getIdentifier("hive_permission_sensors_desc", "string", context.getPackageName()));
		    break;        
		}
		case "android.permission-group.LOCATION":
		{
		    title = context.getString(context.getResources().getIdentifier("hive_permission_location_title", "string", context.getPackageName()));
		    desc = context.getString(context.getResources().getIdentifier("hive_permission_location_desc", "string", context.getPackageName()));
		    break;        
		}
		case "android.permission-group.STORAGE":
		{
		    title = context.getString(context.getResources().getIdentifier("hive_permission_storage_title", "string", context.getPackageName()));
		    desc = context.getString(context.getResources().getIdentifier("hive_permission_storage_desc", "string", context.getPackageName()));
		    break;        
		}
		case "android.permission-group.MICROPHONE":
		{
		    title = context.getString(context.getResources().getIdentifier("hive_permission_microphone_title", "string", context.getPackageName()));
		    desc = context.getString(context.getResources().getIdentifier("hive_permission_microphone_desc", "string", context.getPackageName()));
		    break;        
		}
		case "android.permission-group.SMS":
		{
		    title = context.getString(context.getResources().getIdentifier("hive_permission_sms_title", "string", context.getPackageName()));
		    desc = context.getString(context.getResources().getIdentifier("hive_permission_sms_desc", "string", context.getPackageName()));
		    break;        
		}
	    	    
		default:
		    break;
	    }
	    
	    // The title is stored at index 0 and the description at index 1, matching the pos values
	    // that callers pass.
	    contentList.add(title);
	    contentList.add(desc);
	    
	    return contentList.get(pos);
	    
	}
	
	/**
	 * rootView is this view, so this empties it. The content set on the activity and the listener
	 * are left in place.
	 */
	public void release()
	{
	    if(rootView != null)
	        rootView.removeAllViews();
	}
	
	
}
