/*
 * Builds the full-screen promotion view: it inflates the full layout, starts the web view with
 * optional request data, and draws a close button that asks the listener to close the view. The
 * root size is read and set through layout params. getNewRootViewSize returns the usable screen
 * area itself, so the view fills that area instead of keeping an aspect ratio. onCreateView
 * accepts a null mWebviewInfo and a null requestJson.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.daldavel.module.hivepromotion.Configuration;
import com.daldavel.module.hivepromotion.Promotion;
import com.daldavel.module.hivepromotion.Promotion.PromotionWebviewType;
import com.daldavel.module.hivepromotion.base.Android;
import com.daldavel.module.hivepromotion.base.Logger;
import com.daldavel.module.hivepromotion.base.Resource;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionNetwork.ResponseInit.WebviewInfo;

import org.json.JSONObject;

public class PromotionViewFullscreen extends PromotionView {

    public PromotionViewFullscreen(Context context, String jsonString, PromotionViewRequirementListener listener) {
        super(context, jsonString, listener);
	}
    
    public PromotionViewFullscreen(Context context, WebviewInfo webviewInfo, String showAlways, PromotionViewRequirementListener listener) {
    	super(context, webviewInfo, showAlways, listener);
	}

    @Override
    protected void onCreateView(String layout, JSONObject requestJson) {
        // Inflating with this view as the parent attaches the layout here, so mRoot refers to this
        // view itself.
        mRoot = (PromotionView)inflate(mContext, Resource.getLayoutId(mContext, "promotion_view_full"), this);
        String data = null;
        // Without request JSON, showWebView receives null data.
        if (requestJson != null) {
            data = PromotionNetwork.getInstance().generateRequestObject(requestJson).toString();
        }
        showWebView(FillType.FULLSCREEN, layout, data);
        // With no web view info, the type passed on is null.
        drawCloseButton((mWebviewInfo != null) ? mWebviewInfo.type_webview : null, mRequirementListener);
    }

    @Override
    void applyNewRootViewSize(Point newSize) {
        FrameLayout layoutRoot = (FrameLayout)findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_full_root"));
        FrameLayout.LayoutParams rlp = (FrameLayout.LayoutParams)layoutRoot.getLayoutParams();
        rlp.width = newSize.x;
        rlp.height = newSize.y;
        layoutRoot.setLayoutParams(rlp);
    }

    @Override
    Point getRootViewSize() {
        FrameLayout layoutRoot = (FrameLayout) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_full_root"));
        FrameLayout.LayoutParams rlp = (FrameLayout.LayoutParams) layoutRoot.getLayoutParams();
        return new Point(rlp.width, rlp.height);
    }

    @Override
    public Point getNewRootViewSize(Point currentViewSize) {
        Activity activity = null;
        Context context = Configuration.getContext();
        if (context instanceof Activity) activity = (Activity) context;

        int systemUiVisibility = getSystemUiVisibility();
        Point new_dialagSize = null;
        if ((systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0) {
            new_dialagSize = Android.getDisplaySize(Configuration.getContext());

            // The status bar height is subtracted only when the context is an Activity.
            new_dialagSize.y -= (activity != null ? Android.getStatusBarHeight() : 0);

        } else {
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

        return new_dialagSize;
    }

    @Override
    protected WebView onCreateWebView(WebView promotionView_webview) {
        // Ignores the passed web view and returns the one from the full layout, binding the
        // spinner from the same layout.
        WebView webView_webview = (WebView) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_full_webview"));
        promotion_view_spinner = (ProgressBar) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_spinner"));
        return webView_webview;
    }

    private void drawCloseButton(final String type_webview, final PromotionViewRequirementListener listener) {
        final ImageView ivCloseButton = (ImageView)findViewById(Resource.getViewId(Configuration.getContext(), "iv_promotion_view_full_close_button"));
        Bitmap bmCloseButtonImage = null;
        try {
            bmCloseButtonImage = BitmapFactory.decodeResource(Configuration.getContext().getResources(), Resource.getDrawableId(Configuration.getContext(), "hive_promotion_btn_native_x"));
            // Integer math takes 4/7 of the bitmap's pixel size, and the result is then treated as
            // dp. Example: a 70 px wide bitmap gives 40, which becomes 120 px at density 3.
            int closeButtonWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bmCloseButtonImage.getWidth()*4/7, Configuration.getContext().getResources().getDisplayMetrics());
            int closeButtonHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bmCloseButtonImage.getHeight()*4/7, Configuration.getContext().getResources().getDisplayMetrics());

            if(PromotionWebviewType.get(type_webview) == PromotionWebviewType.OFFERWALL) {
                // For offerwall pages, the top padding is an eighth of the button width and the
                // right padding an eighth of its height; in the example that is 15 px.
                ivCloseButton.setPadding(0, closeButtonWidth/8, closeButtonHeight/8, 0);
            }

            bmCloseButtonImage = Bitmap.createScaledBitmap(bmCloseButtonImage, closeButtonWidth, closeButtonHeight, true);
            ivCloseButton.setImageBitmap(bmCloseButtonImage);
            
            // Only the release closes the view; returning true consumes every event so the release
            // reaches this listener.
            ivCloseButton.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Logger.i(Promotion.TAG, "FullSizeViewCloseButton::onTouch::" + " " + event.toString() + " called.");
                    switch (event.getAction()) {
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
