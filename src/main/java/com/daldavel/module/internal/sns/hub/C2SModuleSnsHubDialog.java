/*
 * Shows a non-cancelable, untitled overlay dialog with a dimmed background, built entirely in code
 * from a server response's block_title, block_message, block_button and block_action fields. Each
 * constructor calls processSize first, which sizes the window from the display and stores the
 * result in width and height, and only then builds the view tree, because createUI derives every
 * margin, padding and text size from those two fields. The two createUI overloads are identical
 * except for the response type they read. The button's touch listener swaps it between normal and
 * pressed colors. Its click listener either finishes the host activity or notifies the
 * OnFinishListener, depending on block_action.
 */
package com.daldavel.module.internal.sns.hub;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daldavel.module.C2SModuleNetwork.ResponseGuestloginData;
import com.daldavel.module.C2SModuleNetwork.ResponseLoginData;

public class C2SModuleSnsHubDialog extends Dialog
{
    /**
     * Defaults used until processSize replaces them with the computed window size; createUI scales
     * everything from these.
     */
    private int width = 690;
    private int height = 690;
    /**
     * Optional; consulted only when block_action is 2.
     */
    private OnFinishListener mlistener = null;
    
    public C2SModuleSnsHubDialog(final Activity activity, ResponseGuestloginData recvBlockData)
    {
        super(activity);
        // Must come before setContentView, which the constructor calls a few lines later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key cannot close the dialog, so the button's click handler is the only way the
        // code here dismisses it.
        setCancelable(false);
        
        // A transparent window background leaves only the rounded, translucent panel drawn by
        // createUI visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(LayoutParams.FLAG_DIM_BEHIND);
        // This must run before createUI, otherwise the layout would be scaled from the 690
        // defaults.
        WindowManager.LayoutParams params = processSize(activity);
        setContentView(createUI(activity, recvBlockData, params));
        // Writes the computed size back into the window attributes after the content view is set.
        getWindow().getAttributes().width = width;
        getWindow().getAttributes().height = height;
    }
    
    /**
     * Same setup as the constructor above, for a login response instead of a guest-login response.
     */
    public C2SModuleSnsHubDialog(final Activity activity, ResponseLoginData recvBlockData)
    {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = processSize(activity);
        setContentView(createUI(activity, recvBlockData, params));
        getWindow().getAttributes().width = width;
        getWindow().getAttributes().height = height;
    }
    
	/**
	 * Callback run when the button is pressed with block_action 2, just before the dialog
	 * dismisses itself.
	 */
	public interface OnFinishListener
    {
		void onFinish();
    }
	
    /**
     * The listener is read at click time, so setting it after show still takes effect.
     */
    public void setOnFinishListener(OnFinishListener listener)
    {
    	mlistener = listener;
    }
    
    /**
     * Builds a RelativeLayout with a full-size rounded backdrop, the title pinned to the top, the
     * button pinned to the bottom, and a scrolling message between them.
     */
    private View createUI(final Activity activity, final ResponseGuestloginData recvBlockData, final WindowManager.LayoutParams params)
    {
        RelativeLayout mainLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams mainLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        ImageView mainView = new ImageView(activity);
        RelativeLayout.LayoutParams mainViewParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        TextView titleTextView = new TextView(activity);
        RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        TextView msgTextView = new TextView(activity);
        RelativeLayout.LayoutParams msgParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        ScrollView scrollView = new ScrollView(activity);
        RelativeLayout.LayoutParams scrollParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        final TextView button = new TextView(activity);
        RelativeLayout.LayoutParams buttonParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        final TextView buttonShadow = new TextView(activity);
        RelativeLayout.LayoutParams buttonShadowParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        // These fixed ids let RelativeLayout rules refer to sibling views; the scroll view's rules
        // depend on ids 1002 and 1003.
        mainViewParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainView.setId(1001);
        mainView.setLayoutParams(mainViewParam);
        
        // Black with alpha 178 of 255, which is about 70 percent opaque, and corners of radius 20
        // px.
        GradientDrawable gd = new GradientDrawable();
    	gd.setColor(Color.BLACK);
    	gd.setCornerRadius(20);
    	gd.setAlpha(178);
		// setBackground exists only from API 16; older devices use the deprecated
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			mainView.setBackground(gd);
		}
		else
		{
			mainView.setBackgroundDrawable(gd);
		}
		
        mainLayout.addView(mainView);
        
        titleParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // With the 690 by 538 window this gives a 26 px top margin and a 16 px bottom margin, and
        // the text size below is 43 px.
        titleParam.setMargins(0, (int)(height * 0.05), 0, (int)(height * 0.03));
        titleTextView.setId(1002);
        titleTextView.setText(recvBlockData.block_title);
        titleTextView.setLayoutParams(titleParam);
        titleTextView.setPadding((int)(width * 0.1), 0, (int)(width * 0.1), 0);
        titleTextView.setTextColor(Color.rgb(232, 196, 0));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(height * 0.08));
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setMaxLines(1);
        titleTextView.setSingleLine(true);
        // A single line that overflows scrolls as a marquee instead of wrapping into the message
        // area.
        titleTextView.setEllipsize(TruncateAt.MARQUEE);
        mainLayout.addView(titleTextView);
        
        buttonParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // For 690 by 538 this gives 27 px side margins and 32 px top and bottom margins.
        buttonParam.setMargins((int)(width * 0.04), (int)(height * 0.06), (int)(width * 0.04), (int)(height * 0.06));
        button.setId(1003);
        button.setText(recvBlockData.block_button);
        button.setTextColor(Color.BLACK);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(height * 0.08));
        button.setGravity(Gravity.CENTER);
        button.setMaxLines(1);
        button.setSingleLine(true);
        button.setEllipsize(TruncateAt.MARQUEE);
        button.setLayoutParams(buttonParam);
        // Padding of 69 px on each side and 16 px above and below, for a 690 px wide window.
        button.setPadding((int)(width * 0.1), (int)(height * 0.03), (int)(width * 0.1), (int)(height * 0.03));
        final GradientDrawable button_gd = new GradientDrawable();
        button_gd.setColor(Color.rgb(232, 196, 0));
        button_gd.setCornerRadius(10);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			button.setBackground(button_gd);
		}
		else
		{
			button.setBackgroundDrawable(button_gd);
		}
		// Gives press feedback by recoloring the shared button_gd drawable on touch down and
		// restoring it on touch up.
		button.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// runOnUiThread runs the Runnable at once when called from the UI thread,
					// which is where touch events arrive.
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							button.setTextColor(Color.WHITE);
				            // button_gd is mutated in place, so the same drawable object carries
				            // the pressed color until ACTION_UP resets it.
				            button_gd.setColor(Color.rgb(255, 217, 0));
				    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				    		{
				    			button.setBackground(button_gd);
				    		}
				    		else
				    		{
				    			button.setBackgroundDrawable(button_gd);
				    		}
				    		buttonShadow.setVisibility(View.INVISIBLE);
						}
					});
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							button.setTextColor(Color.BLACK);
				            button_gd.setColor(Color.rgb(232, 196, 0));
				    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				    		{
				    			button.setBackground(button_gd);
				    		}
				    		else
				    		{
				    			button.setBackgroundDrawable(button_gd);
				    		}
				    		buttonShadow.setVisibility(View.VISIBLE);
						}
					});
				}
				// Returning false leaves the event unconsumed, so the click listener still
				// receives the tap.
				return false;
			}
		});
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Action 1 dismisses and finishes the host activity; action 2 calls the listener
				// and then dismisses; any other value does nothing, and the dialog stays up
				// because it is not cancelable.
				switch(recvBlockData.block_action)
				{
				case 1:
						dismiss();
						activity.finish();
					break;
				case 2:
					if(mlistener != null)
					{
						mlistener.onFinish();
					}
					dismiss();
					break;
				default:
					break;
				}
			}
		});
        
        buttonShadow.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(height * 0.08));
        buttonShadow.setClickable(false);
        buttonShadow.setTextColor(Color.TRANSPARENT);
        buttonShadowParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonShadowParam.setMargins((int)(width * 0.04), (int)(height * 0.06), (int)(width * 0.04), (int)(height * 0.04));
        buttonShadow.setLayoutParams(buttonShadowParam);
        buttonShadow.setPadding((int)(width * 0.15), (int)(height * 0.03), (int)(width * 0.15), (int)(height * 0.03));
        final GradientDrawable buttonShadow_gd = new GradientDrawable();
        buttonShadow_gd.setColor(Color.rgb(157, 133, 5));
        buttonShadow_gd.setCornerRadius(10);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			buttonShadow.setBackground(buttonShadow_gd);
		}
		else
		{
			buttonShadow.setBackgroundDrawable(buttonShadow_gd);
		}
        
		mainLayout.addView(button);
        
        // Keeps the message region between the title and the button; this relies on both views
        // having been given ids above.
        scrollParam.addRule(RelativeLayout.BELOW, titleTextView.getId());
        scrollParam.addRule(RelativeLayout.ABOVE, button.getId());
        scrollParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        scrollParam.setMargins((int)(width * 0.1), 0, (int)(width * 0.1), 0);
        scrollView.setId(1004);
        scrollView.setLayoutParams(scrollParam);
        scrollView.setSmoothScrollingEnabled(true);
        
        msgTextView.setId(1005);
        // The message text is height times 0.06, for example 32 px in a 538 px tall window, and
        // wraps normally inside the scroll view.
        msgTextView.setText(recvBlockData.block_message);
        msgTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(height * 0.06));
        msgTextView.setLayoutParams(msgParam);
        msgTextView.setGravity(Gravity.FILL_HORIZONTAL);
        msgTextView.setTextColor(Color.WHITE);
        msgTextView.setBackgroundColor(Color.TRANSPARENT);
        scrollView.addView(msgTextView);
        
        mainLayout.addView(scrollView);
        
        // The layout fills the dialog window, whose size processSize has already fixed.
        mainLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainLayout.setLayoutParams(mainLayoutParam);
        return mainLayout;
    }
    
    /**
     * Mirrors the guest-login overload line for line with a ResponseLoginData source, so any
     * layout change must be made in both.
     */
    private View createUI(final Activity activity, final ResponseLoginData recvBlockData, final WindowManager.LayoutParams params)
    {
        RelativeLayout mainLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams mainLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        ImageView mainView = new ImageView(activity);
        RelativeLayout.LayoutParams mainViewParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        TextView titleTextView = new TextView(activity);
        RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        TextView msgTextView = new TextView(activity);
        RelativeLayout.LayoutParams msgParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        ScrollView scrollView = new ScrollView(activity);
        RelativeLayout.LayoutParams scrollParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        final TextView button = new TextView(activity);
        RelativeLayout.LayoutParams buttonParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        final TextView buttonShadow = new TextView(activity);
        RelativeLayout.LayoutParams buttonShadowParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        mainViewParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainView.setId(1001);
        mainView.setLayoutParams(mainViewParam);
        
        GradientDrawable gd = new GradientDrawable();
    	gd.setColor(Color.BLACK);
    	gd.setCornerRadius(20);
    	gd.setAlpha(178);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			mainView.setBackground(gd);
		}
		else
		{
			mainView.setBackgroundDrawable(gd);
		}
		
        mainLayout.addView(mainView);
        
        titleParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleParam.setMargins(0, (int)(height * 0.05), 0, (int)(height * 0.03));
        titleTextView.setId(1002);
        titleTextView.setText(recvBlockData.block_title);
        titleTextView.setLayoutParams(titleParam);
        titleTextView.setPadding((int)(width * 0.1), 0, (int)(width * 0.1), 0);
        titleTextView.setTextColor(Color.rgb(232, 196, 0));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(height * 0.08));
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setMaxLines(1);
        titleTextView.setSingleLine(true);
        titleTextView.setEllipsize(TruncateAt.MARQUEE);
        mainLayout.addView(titleTextView);
        
        buttonParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonParam.setMargins((int)(width * 0.04), (int)(height * 0.06), (int)(width * 0.04), (int)(height * 0.06));
        button.setId(1003);
        button.setText(recvBlockData.block_button);
        button.setTextColor(Color.BLACK);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(height * 0.08));
        button.setGravity(Gravity.CENTER);
        button.setMaxLines(1);
        button.setSingleLine(true);
        button.setEllipsize(TruncateAt.MARQUEE);
        button.setLayoutParams(buttonParam);
        button.setPadding((int)(width * 0.1), (int)(height * 0.03), (int)(width * 0.1), (int)(height * 0.03));
        final GradientDrawable button_gd = new GradientDrawable();
        button_gd.setColor(Color.rgb(232, 196, 0));
        button_gd.setCornerRadius(10);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			button.setBackground(button_gd);
		}
		else
		{
			button.setBackgroundDrawable(button_gd);
		}
		button.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							button.setTextColor(Color.WHITE);
				            button_gd.setColor(Color.rgb(255, 217, 0));
				    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				    		{
				    			button.setBackground(button_gd);
				    		}
				    		else
				    		{
				    			button.setBackgroundDrawable(button_gd);
				    		}
				    		buttonShadow.setVisibility(View.INVISIBLE);
						}
					});
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							button.setTextColor(Color.BLACK);
				            button_gd.setColor(Color.rgb(232, 196, 0));
				    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				    		{
				    			button.setBackground(button_gd);
				    		}
				    		else
				    		{
				    			button.setBackgroundDrawable(button_gd);
				    		}
				    		buttonShadow.setVisibility(View.VISIBLE);
						}
					});
				}
				return false;
			}
		});
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The same action codes as the other overload: 1 closes the activity, 2 notifies
				// the listener, and others are ignored.
				switch(recvBlockData.block_action)
				{
				case 1:
					dismiss();
					activity.finish();
					break;
				case 2:
					if(mlistener != null)
					{
						mlistener.onFinish();
					}
					dismiss();
					break;
				default:
					break;
				}
			}
		});
        
        buttonShadow.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(height * 0.08));
        buttonShadow.setClickable(false);
        buttonShadow.setTextColor(Color.TRANSPARENT);
        buttonShadowParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonShadowParam.setMargins((int)(width * 0.04), (int)(height * 0.06), (int)(width * 0.04), (int)(height * 0.04));
        buttonShadow.setLayoutParams(buttonShadowParam);
        buttonShadow.setPadding((int)(width * 0.15), (int)(height * 0.03), (int)(width * 0.15), (int)(height * 0.03));
        final GradientDrawable buttonShadow_gd = new GradientDrawable();
        buttonShadow_gd.setColor(Color.rgb(157, 133, 5));
        buttonShadow_gd.setCornerRadius(10);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			buttonShadow.setBackground(buttonShadow_gd);
		}
		else
		{
			buttonShadow.setBackgroundDrawable(buttonShadow_gd);
		}
        
		mainLayout.addView(button);
        
        scrollParam.addRule(RelativeLayout.BELOW, titleTextView.getId());
        scrollParam.addRule(RelativeLayout.ABOVE, button.getId());
        scrollParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        scrollParam.setMargins((int)(width * 0.1), 0, (int)(width * 0.1), 0);
        scrollView.setId(1004);
        scrollView.setLayoutParams(scrollParam);
        scrollView.setSmoothScrollingEnabled(true);
        
        msgTextView.setId(1005);
        msgTextView.setText(recvBlockData.block_message);
        msgTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(height * 0.06));
        msgTextView.setLayoutParams(msgParam);
        msgTextView.setGravity(Gravity.FILL_HORIZONTAL);
        msgTextView.setTextColor(Color.WHITE);
        msgTextView.setBackgroundColor(Color.TRANSPARENT);
        scrollView.addView(msgTextView);
        
        mainLayout.addView(scrollView);
        
        mainLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainLayout.setLayoutParams(mainLayoutParam);
        return mainLayout;
    }
    
    /**
     * Takes 90 percent of each display dimension, caps each at 690 px, squares the result to the
     * smaller side, then uses 78 percent of that side as the height.
     */
    private LayoutParams processSize(Activity activity)
    {
        WindowManager.LayoutParams params = getWindow().getAttributes(); 
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Reads the display size in pixels, which every later size is derived from.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        
        int bg_width = (int)(displayMetrics.widthPixels * 0.9);
        int bg_height = (int)(displayMetrics.heightPixels * 0.9);
        
        // For example a 1080 by 1920 display gives 972 by 1728, both capped to 690, for a 690 by
        // 538 window.
        if(bg_width > 690)
        {
            bg_width = 690;
        }
        if(bg_height > 690)
        {
            bg_height = 690;
        }
        // For example a 480 by 800 display gives 432 by 720, then 432 by 690 after the cap, then
        // 432 by 432 here, and finally 432 by 336.
        if(bg_width > bg_height)
        {
            bg_width = bg_height;
        }
        else if(bg_width < bg_height)
        {
            bg_height = bg_width;
        }
        
        params.width = bg_width;
        // The cast truncates, so 432 times 0.78 = 336.96 becomes 336.
        params.height = (int)(bg_height * 0.78);
        
        // Storing the result in the fields is what createUI relies on for all of its proportional
        // sizes.
        width = params.width;
        height = params.height;
        
        return params;
    }
}
