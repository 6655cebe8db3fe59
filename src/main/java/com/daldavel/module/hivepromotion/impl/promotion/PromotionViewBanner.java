/*
 * Builds the sized banner form of the promotion view. It reads portrait or landscape from the
 * display rotation and scales a fixed reference frame to fit the real display. It then inflates
 * the matching layout, starts the web view with the request data, and draws scaled outline images
 * with a checkbox and a close control. CustomSizeView holds the ratio and root size that
 * drawOutline reads for both the root size and the bitmap scaling, so it must be initialized
 * first. isMultiWindow_beforeShow lets applyNewRootViewSize halve or double the notice text once
 * per multi-window change. getNewRootViewSize fits the current size into the usable screen while
 * keeping its aspect ratio.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldavel.module.hivepromotion.Configuration;
import com.daldavel.module.hivepromotion.Promotion;
import com.daldavel.module.hivepromotion.base.Android;
import com.daldavel.module.hivepromotion.base.Logger;
import com.daldavel.module.hivepromotion.base.Resource;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionNetwork.ResponseInit.WebviewInfo;

import org.json.JSONObject;

public class PromotionViewBanner extends PromotionView {
    
    
	/**
	 * Created fresh in onCreateView and null until then, so drawOutline must not run before
	 * onCreateView has set it.
	 */
	private CustomSizeView customSizeView = null;
	/**
	 * Fits a fixed reference frame, 492 by 900 in portrait or 842 by 550 in landscape, inside the
	 * real display with one uniform scale.
	 */
	public class CustomSizeView {
	    private final int rootWidthOriginal_Portrait = 492;
	    private final int rootHeightOriginal_Portrait = 900;
	    private final int rootWidthOriginal_Landscape = 842;
	    private final int rootHeightOriginal_Landscape = 550;
		

		/**
		 * Reference frame times ratio, truncated to whole pixels; null until initialize runs.
		 */
		public Point rootSize = null;
		/**
		 * Uniform scale shared by the root frame and the outline bitmaps; 0 until initialize runs.
		 */
		public float ratio = 0;
		
		public void initialize(boolean isLandscape) {
			Point display = Android.getRealDisplaySize(Configuration.getContext());
			
			// Each axis ratio is display size over reference size. Example: a 1080 by 1920
			// portrait display gives ratioX 1080/492 ≈ 2.195 and ratioY 1920/900 ≈ 2.133.
			float ratioX = (display.x) / (float)(isLandscape ? rootWidthOriginal_Landscape : rootWidthOriginal_Portrait);
			float ratioY = (display.y) / (float)(isLandscape ? rootHeightOriginal_Landscape : rootHeightOriginal_Portrait);
			
			float applyingRatio = 0f;
			// The smaller ratio is kept so the frame fits on both axes; in the example that is
			// 2.133.
			if(ratioX > ratioY)
				applyingRatio = ratioY;
			else
				applyingRatio = ratioX;
			
			this.ratio = applyingRatio;
			// Example continued: 492 × 2.133 ≈ 1049.6 truncates to 1049, and 900 × 2.133 gives
			// about 1920, so the root is about 1049 by 1920.
			this.rootSize = new Point((int)((isLandscape ? rootWidthOriginal_Landscape : rootWidthOriginal_Portrait) * this.ratio),
					                   (int)((isLandscape ? rootHeightOriginal_Landscape : rootHeightOriginal_Portrait)  * this.ratio));
		}
		
		
	}
	
	public PromotionViewBanner(Context context, WebviewInfo webviewInfo, String showAlways, PromotionViewRequirementListener listener) {
		super(context, webviewInfo, showAlways, listener);
	}

    @Override
    protected void onCreateView(String layout, JSONObject requestJson) {
        // Only an Activity context can report multi-window mode, so activity stays null for any
        // other context.
        Activity activity = null;
        Context context = Configuration.getContext();
        if (context instanceof Activity) activity = (Activity)context;

        // Records the multi-window state at show time so applyNewRootViewSize can tell when that
        // state changes. activity stays null when the configured context is not an Activity, and
        // the state then stays false.
        if(activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isMultiWindow_beforeShow = activity.isInMultiWindowMode();
        }

        // Rotations 0 and 180 are portrait, 90 and 270 are landscape; any other value would leave
        // isLandscape as it was.
        Display display = ((WindowManager) Configuration.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        if (rotation == Surface.ROTATION_0) {
            this.isLandscape = false;
        } else if (Surface.ROTATION_180 == rotation) {
            this.isLandscape = false;
        } else if (Surface.ROTATION_90 == rotation) {
            this.isLandscape = true;
        } else if (Surface.ROTATION_270 == rotation) {
            this.isLandscape = true;
        }

        // Must run before drawOutline, which reads both rootSize and ratio from this object.
        this.customSizeView = new CustomSizeView();
        this.customSizeView.initialize(isLandscape);
        
        
        // Inflating with this view as the parent attaches the layout here and returns this view,
        // so mRoot refers to this view itself.
        if(this.isLandscape)
            mRoot = (PromotionView)inflate(mContext, Resource.getLayoutId(mContext, "promotion_view_custom_landscape"), this);
        else
            mRoot = (PromotionView)inflate(mContext, Resource.getLayoutId(mContext, "promotion_view_custom_portrait"), this);
        
        
        
        // The request JSON is turned into the network request object and serialized to a string
        // for the web view.
        String data = PromotionNetwork.getInstance().generateRequestObject(requestJson).toString();
        showWebView(FillType.BANNER, layout, data);
        // drawOutline looks up views from the layout inflated above and first sets the root to
        // customSizeView.rootSize; resizeRootView then runs after that initial size is in place.
        drawOutline(mWebviewInfo, mRequirementListener);
        resizeRootView();
    }

    @Override
    void applyNewRootViewSize(Point newSize) {
        RelativeLayout layoutRoot = (RelativeLayout)findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_custom_root"));
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)layoutRoot.getLayoutParams();
        rlp.width = newSize.x;
        rlp.height = newSize.y;
        layoutRoot.setLayoutParams(rlp);

        if (Configuration.getActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(Configuration.getActivity().isInMultiWindowMode() == true
                && isMultiWindow_beforeShow == false) {
                setBannerTextSize(false);
                isMultiWindow_beforeShow = Configuration.getActivity().isInMultiWindowMode();
            } else if(Configuration.getActivity().isInMultiWindowMode() == false
                    && isMultiWindow_beforeShow == true) {
                setBannerTextSize(true);
                isMultiWindow_beforeShow = Configuration.getActivity().isInMultiWindowMode();
            }
        }
    }

    /**
     * Resets the notice text and scales its current pixel size by 2 or 0.5. For example, 30 px
     * text becomes 15 px on entering multi-window and 30 px again on leaving it.
     */
    private void setBannerTextSize(boolean isSizeUp) {
        final TextView tvOutlineText = (TextView)findViewById(Resource.getViewId(Configuration.getContext(), "tv_promotion_view_custom_lower_left_once_at_a_day"));
        tvOutlineText.setText(PromotionWords.getTextForCustomSizeView(mContext));
        if(isSizeUp) {
            // getTextSize returns pixels, so passing COMPLEX_UNIT_PX keeps the unit unchanged
            // while scaling.
            tvOutlineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 2*tvOutlineText.getTextSize());
        } else {
            tvOutlineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.5f*tvOutlineText.getTextSize());
        }
    }

    @Override
    Point getRootViewSize() {
        RelativeLayout layoutRoot = (RelativeLayout) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_custom_root"));
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) layoutRoot.getLayoutParams();
        return new Point(rlp.width, rlp.height);
    }

    @Override
    public Point getNewRootViewSize(Point currentViewSize) {
        Activity activity = null;
        Context context = Configuration.getContext();
        if (context instanceof Activity) activity = (Activity) context;

        int systemUiVisibility = getSystemUiVisibility();
        Point new_dialagSize = null;
        // Without the layout-fullscreen flag, the app display size is used, minus the status bar
        // height when the context is an Activity.
        if ((systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0) {
            new_dialagSize = Android.getDisplaySize(Configuration.getContext());

            new_dialagSize.y -= (activity != null ? Android.getStatusBarHeight() : 0);

        } else {
            // In fullscreen layout, multi-window mode uses the app display size because the window
            // does not cover the whole screen; otherwise the real display size, including system
            // bars, is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity != null) {
                if (activity.isInMultiWindowMode() == true) {
                    new_dialagSize = Android.getDisplaySize(Configuration.getContext());
                } else {
                    new_dialagSize = Android.getRealDisplaySize(Configuration.getContext());
                }
            } else {
                new_dialagSize = Android.getRealDisplaySize(Configuration.getContext());
            }

        }
        Logger.i(Promotion.TAG, "Android.getDisplaySize (" + new_dialagSize.x + ", " + new_dialagSize.y + ")");


        Point expandSize = null;
        expandSize = new Point();
        float ratioX = 0;
        float ratioY = 0;
        float widthRatio = 0;
        float heightRatio = 0;
        // All four branches do the same smaller-ratio fit, so neither isLandscape nor the shape of
        // currentViewSize changes the result.
        if (isLandscape) {
            //currentContentSize is landscape
            if (currentViewSize.x > currentViewSize.y) {
                // These are float divisions, so a zero width or height in currentViewSize gives an
                // infinite ratio rather than an exception.
                ratioX = (float) new_dialagSize.x / currentViewSize.x;
                ratioY = (float) new_dialagSize.y / currentViewSize.y;
                if (ratioX > ratioY) {
                    widthRatio = ratioY;
                    heightRatio = ratioY;
                } else {
                    widthRatio = ratioX;
                    heightRatio = ratioX;
                }
                expandSize.x = (int) (widthRatio * currentViewSize.x);
                expandSize.y = (int) (heightRatio * currentViewSize.y);
            }
            //currentContentSize is portrait
            else {
                ratioX = (float) new_dialagSize.x / currentViewSize.x;
                ratioY = (float) new_dialagSize.y / currentViewSize.y;
                if (ratioX > ratioY) {
                    widthRatio = ratioY;
                    heightRatio = ratioY;
                } else {
                    widthRatio = ratioX;
                    heightRatio = ratioX;
                }
                expandSize.x = (int) (widthRatio * currentViewSize.x);
                expandSize.y = (int) (heightRatio * currentViewSize.y);
            }
        } else {
            //currentContentSize is landscape
            if (currentViewSize.x > currentViewSize.y) {
                ratioX = (float) new_dialagSize.x / currentViewSize.x;
                ratioY = (float) new_dialagSize.y / currentViewSize.y;
                if (ratioX > ratioY) {
                    widthRatio = ratioY;
                    heightRatio = ratioY;
                } else {
                    widthRatio = ratioX;
                    heightRatio = ratioX;
                }
                expandSize.x = (int) (widthRatio * currentViewSize.x);
                expandSize.y = (int) (heightRatio * currentViewSize.y);
            }
            //currentContentSize is portrait
            else {
                // Example: an available 1080 by 1800 area and a current 1049 by 1920 size give
                // ratioX ≈ 1.03 and ratioY 0.9375. The smaller ratio, 0.9375, produces 983 by
                // 1800.
                ratioX = (float) new_dialagSize.x / currentViewSize.x;
                ratioY = (float) new_dialagSize.y / currentViewSize.y;
                if (ratioX > ratioY) {
                    widthRatio = ratioY;
                    heightRatio = ratioY;
                } else {
                    widthRatio = ratioX;
                    heightRatio = ratioX;
                }
                expandSize.x = (int) (widthRatio * currentViewSize.x);
                expandSize.y = (int) (heightRatio * currentViewSize.y);
            }
        }

        // The int casts truncate, so each axis can come out up to one pixel short of the exact
        // scaled value.
        return expandSize;
    }

    @Override
    protected WebView onCreateWebView(WebView promotionView_webview) {
        WebView webView_webview = (WebView) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_custom_webview"));
        webView_webview.setVerticalScrollBarEnabled(false);
        webView_webview.setHorizontalScrollBarEnabled(false);
        webView_webview.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        promotion_view_spinner = (ProgressBar) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_spinner"));
        return webView_webview;
    }

    /**
     * Sizes the root to the reference frame, loads the outline bitmaps for the current
     * orientation, scales them by the same ratio, and wires the checkbox and close controls.
     */
    private void drawOutline(final WebviewInfo webview, final PromotionViewRequirementListener listener) {
        // isMultiWindow_beforeShow was recorded moments earlier in onCreateView, so the text
        // adjustment inside this call only acts if the mode changed in between.
        applyNewRootViewSize(customSizeView.rootSize);

        final ImageView ivOutlineUpper = (ImageView)findViewById(Resource.getViewId(Configuration.getContext(), "iv_promotion_view_custom_upper_outline"));
        final ImageView ivOutlineLowerLeft = (ImageView)findViewById(Resource.getViewId(Configuration.getContext(), "iv_promotion_view_custom_lower_left_outline"));
        final ImageView ivOutlineLowerLeftChecked = (ImageView)findViewById(Resource.getViewId(Configuration.getContext(), "iv_promotion_view_custom_lower_left_outline_"));
        final ImageView ivOutlineLowerRight = (ImageView)findViewById(Resource.getViewId(Configuration.getContext(), "iv_promotion_view_custom_lower_right_outline"));
        final TextView tvOutlineText = (TextView)findViewById(Resource.getViewId(Configuration.getContext(), "tv_promotion_view_custom_lower_left_once_at_a_day"));
        tvOutlineText.setText(PromotionWords.getTextForCustomSizeView(mContext));
        Bitmap bmOutlineUpperImage = null;
        Bitmap bmOutlineLowerLeftImage = null;
        Bitmap bmOutlineLowerLeftCheckedImage = null;
        Bitmap bmOutlineLowerRightImage = null;
        
        
        // Any failure here, such as a missing drawable (null bitmap), is only printed. The outline
        // then stays partly drawn and some touch listeners may not be attached.
        try {
            bmOutlineUpperImage = BitmapFactory.decodeResource(Configuration.getContext().getResources(), Resource.getDrawableId(Configuration.getContext(), isLandscape ? "hive_promotion_0_wide_outline" : "hive_promotion_0_length_outline"));
            bmOutlineLowerLeftImage = BitmapFactory.decodeResource(Configuration.getContext().getResources(), Resource.getDrawableId(Configuration.getContext(), isLandscape ? "hive_promotion_1_wide_box_check_d" : "hive_promotion_1_length_box_check_d"));
            bmOutlineLowerLeftCheckedImage = BitmapFactory.decodeResource(Configuration.getContext().getResources(), Resource.getDrawableId(Configuration.getContext(), isLandscape ? "hive_promotion_1_wide_box_check_s" : "hive_promotion_1_length_box_check_s"));
            bmOutlineLowerRightImage = BitmapFactory.decodeResource(Configuration.getContext().getResources(), Resource.getDrawableId(Configuration.getContext(), isLandscape ? "hive_promotion_2_wide_box_close" : "hive_promotion_2_length_box_close"));

            // This is the initial halving that the doubling in setBannerTextSize reverses when
            // multi-window mode ends. Like applyNewRootViewSize, it skips a missing activity.
            if (Configuration.getActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Configuration.getActivity().isInMultiWindowMode() == true) {
                tvOutlineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.5f*tvOutlineText.getTextSize());
            }

            // Each bitmap is scaled by the same ratio as the root so the outline lines up with the
            // frame. With ratio 2.133, a 100 px wide image becomes 213 px.
            bmOutlineUpperImage = Bitmap.createScaledBitmap(bmOutlineUpperImage, (int)(bmOutlineUpperImage.getWidth()*customSizeView.ratio), (int)(bmOutlineUpperImage.getHeight()*customSizeView.ratio), true);
            bmOutlineLowerLeftImage = Bitmap.createScaledBitmap(bmOutlineLowerLeftImage, (int)(bmOutlineLowerLeftImage.getWidth()*customSizeView.ratio), (int)(bmOutlineLowerLeftImage.getHeight()*customSizeView.ratio), true);
            bmOutlineLowerLeftCheckedImage = Bitmap.createScaledBitmap(bmOutlineLowerLeftCheckedImage, (int)(bmOutlineLowerLeftCheckedImage.getWidth()*customSizeView.ratio), (int)(bmOutlineLowerLeftCheckedImage.getHeight()*customSizeView.ratio), true);
            bmOutlineLowerRightImage = Bitmap.createScaledBitmap(bmOutlineLowerRightImage, (int)(bmOutlineLowerRightImage.getWidth()*customSizeView.ratio), (int)(bmOutlineLowerRightImage.getHeight()*customSizeView.ratio), true);

            ivOutlineUpper.setImageBitmap(bmOutlineUpperImage);
            ivOutlineLowerLeft.setImageBitmap(bmOutlineLowerLeftImage);
            ivOutlineLowerLeftChecked.setImageBitmap(bmOutlineLowerLeftCheckedImage);
            // The checked image starts hidden over the unchecked one, and its visibility is the
            // checkbox state.
            ivOutlineLowerLeftChecked.setVisibility(View.INVISIBLE);
            ivOutlineLowerRight.setImageBitmap(bmOutlineLowerRightImage);
            
            
            // Attached to both checkbox images, so a touch on either one does the same thing.
            // Press toggles the checked image; release saves the opt-out if it is checked and then
            // asks the listener to close the view.
            View.OnTouchListener ivOutlineLowerLeftListener = new OnTouchListener(){
                public boolean onTouch(View v, MotionEvent event) {
                    Logger.i(Promotion.TAG, "CustomSizeViewOutline::onTouch::" + " " + event.toString() + " called.");
                    
                    switch(event.getAction()) {
	                    case MotionEvent.ACTION_DOWN: {
	                        if(v instanceof ImageView) {
	                            // A press on an already checked box hides the checked image, so
	                            // the release that follows treats it as unchecked and saves
	                            // nothing.
	                            if (ivOutlineLowerLeftChecked.isShown())
	                            	ivOutlineLowerLeftChecked.setVisibility(View.INVISIBLE);
	                            else
	                            	ivOutlineLowerLeftChecked.setVisibility(View.VISIBLE);
	                        }
	                        break;
	                    }
	                    case MotionEvent.ACTION_UP: {
	                        if(v instanceof ImageView) {
	                            if (ivOutlineLowerLeftChecked.isShown()) {
	                                // Save state by memorizing. 
	                                Logger.i(Promotion.TAG, "::will call PromotionDialog.memorizeOffAutoParams( " +  webview.type_webview +", "+ webview.pid + " )");
	                                // Passes this web view's type and pid to
	                                // PromotionDialog.memorizeOffAutoParams before the view
	                                // closes.
	                                PromotionDialog.memorizeOffAutoParams(webview.type_webview, webview.pid);
	                            }
	                            listener.shouldViewClosed(mRoot);
	                        }
	                        v.performClick();
							break;
						}
                    }
                    // Returning true consumes every event, so the rest of the gesture keeps
                    // arriving at this listener.
                    return true;
                }
            };
            ivOutlineLowerLeft.setOnTouchListener(ivOutlineLowerLeftListener);
            ivOutlineLowerLeftChecked.setOnTouchListener(ivOutlineLowerLeftListener);
            
            
            // The close image acts only on release: it closes the view without saving any checkbox
            // state.
            ivOutlineLowerRight.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    
                    switch(event.getAction()) {
	                    case MotionEvent.ACTION_UP: {
	                        listener.shouldViewClosed(mRoot);
	                        v.performClick();
							break;
	                    }
                    }
                    return true;
                }
            });
            
        } catch (Exception ec) {
            ec.printStackTrace();
        }
        
        
    }
    
    
	
}
