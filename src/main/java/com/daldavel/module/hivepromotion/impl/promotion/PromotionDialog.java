/*
 * Hosts a stack of promotion web views inside one dialog and decides, for each entry of an init
 * response, whether to show it at once, queue it or skip it for today. show() builds the shared
 * view callback through initialize(), so closeAllViews() needs show() to have run first. Views
 * report back through that callback, which removes a view, takes the next one from
 * queuePromotionView and asks the caller to close once the layout is empty. Per-type "off for
 * today" dates live in Property under "offauto" keys, written by memorizeOffAutoParams and read by
 * getOffAutoParams.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.daldavel.module.hivepromotion.Configuration;
import com.daldavel.module.hivepromotion.Promotion;
import com.daldavel.module.hivepromotion.ResultAPI;
import com.daldavel.module.hivepromotion.base.Logger;
import com.daldavel.module.hivepromotion.base.Property;
import com.daldavel.module.hivepromotion.base.Resource;
import com.daldavel.module.hivepromotion.impl.ConfigurationImpl;

import java.util.Calendar;
import java.util.LinkedList;

public class PromotionDialog extends Dialog {

    private Context parentContext = null;
    /**
     * Set in show() to the number of response entries, counting ones that are later skipped or
     * queued.
     */
    public int countWebView = 0;
    /**
     * Views waiting while another is on screen; shouldViewClosed takes them in the order they were
     * added.
     */
    public LinkedList<PromotionView> queuePromotionView = new LinkedList<>();

    private PromotionView.PromotionViewRequirementListener promotionViewRequirementListener;
    public FrameLayout mMainLayout;
    /**
     * Passed to show() of each view started right away, dequeued or opened fullscreen; preloading
     * in shouldViewLoadNext passes 0 instead.
     */
    private long timeout = 0;


    public PromotionDialog(Context context, int theme) {
        super(context, theme);
        parentContext = context;
        // With cancelable off, the super.onBackPressed() call in onBackPressed does not close the
        // dialog, so the back key only pops the top view.
        setCancelable(false);

        // prepare view data
        this.setContentView(Resource.getLayoutId(context, "promotion_dialog"));
        mMainLayout = (FrameLayout) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_dialog"));
        // Needs the constructor's context to be an Activity, since setSystemUiVisibility casts the
        // parent context.
        setSystemUiVisibility ();
        timeout  = ConfigurationImpl.getInstance().getHttpReadTimeout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public Context getParentContext() {
        return parentContext;
    }

    @Override
    public void onBackPressed() {
        if(mMainLayout != null && mMainLayout.getChildCount() > 0){
            // The last child is the top view; it is cast to PromotionView, so only PromotionView
            // children are expected in the layout.
            View root = mMainLayout.getChildAt(mMainLayout.getChildCount() - 1);
            if(root != null){
                WebView webview = ((PromotionView) root).getWebView();
                if(webview != null) {
                    // Either way the top view is removed; the branch changes only the log line.
                    if(webview.canGoBack()) {
                        Logger.d(Promotion.TAG, "webview can go back");
                        mMainLayout.removeViewAt(mMainLayout.getChildCount()-1);
                    }
                    else {
                        Logger.d(Promotion.TAG, "webview can not go back");
                        mMainLayout.removeViewAt(mMainLayout.getChildCount()-1);
                    }
                }
            }
            // Passing null makes the callback skip removal, start the next queued view if there is
            // one, and otherwise report that the dialog should close.
            if(mMainLayout.getChildCount() == 0 && promotionViewRequirementListener != null) {
                promotionViewRequirementListener.shouldViewClosed(null);
            }
        }
        super.onBackPressed();
    }

    public interface  PromotionDialogListener {
        void needDialogClosed(ResultAPI result);
        void onDialogShow();
    }

    public void initialize(Context context, final PromotionDialogListener listener) {
        // One callback is shared by every view created in this show() call, and it captures
        // listener for the close reports.
        promotionViewRequirementListener = new PromotionView.PromotionViewRequirementListener() {
            @Override
            public void shouldViewClosed(PromotionView view) {
                // The instanceof test also filters out null, which is what the back-key path
                // passes.
                if(view instanceof  PromotionView){
                    mMainLayout.removeView(view);
                }
                if(queuePromotionView != null && !queuePromotionView.isEmpty()) {
                    // poll() takes the head of the queue, so entries are shown in response order.
                    PromotionView nextView = queuePromotionView.poll();
                    nextView.show(timeout);
                    mMainLayout.addView(nextView);
                }
                // Close is reported only when nothing was dequeued and no view remains.
                if(mMainLayout.getChildCount() == 0){
                    listener.needDialogClosed(new ResultAPI());
                }
            }

            @Override
            public void needToShowNewFullScreen(PromotionView view, String url) {
                if(view instanceof  PromotionView){
                    mMainLayout.removeView(view);
                }
                // The fullscreen view gets this same callback, so closing it runs through the same
                // queue logic.
                PromotionView fullscreenView = new PromotionViewFullscreen(Configuration.getContext(), url, this);
                fullscreenView.show(timeout);
                mMainLayout.addView(fullscreenView);
            }

            @Override
            public void shouldViewLoadNext(PromotionView view) {
                if(queuePromotionView != null && !queuePromotionView.isEmpty()) {
                    // Starts loading the first queued view whose isRequset is false, without
                    // adding it to the layout; it stays in the queue until shouldViewClosed takes
                    // it.
                    for(PromotionView queuedView : queuePromotionView)
                    {
                        if(!queuedView.isRequset)
                        {
                            queuedView.show(0);
                            return;
                        }
                    }
                }
            }

            @Override
            public void shouldAllViewClosed() {
                // After removeAllViews the count is 0, so close is reported every time; views
                // still in queuePromotionView are not shown.
                mMainLayout.removeAllViews();
                if(mMainLayout.getChildCount() == 0){
                    listener.needDialogClosed(new ResultAPI());
                }
            }
        };
    }
    public void resizeLayout() {
        int childCount = mMainLayout.getChildCount();

        if (childCount > 0) {
            for (int i = 0 ; i < childCount ; i++) {
                View v = mMainLayout.getChildAt(i);
                // Children of other types are skipped.
                if(v instanceof  PromotionView) {
                    // resize root view
                    ((PromotionView) v).resizeRootView();
                }
            }
        }
    }
    /**
     * Records today as the day auto-display was turned off. MONTH is zero-based and the parts are
     * joined with "-", so the key for 5 Jan 2024 is "2024-0-5". It is compared only for equality
     * with the same format in show().
     */
    public static void memorizeOffAutoParams(String type_webview, int pid) {
        String dateFormat = "";
        dateFormat += Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
        dateFormat +="-" + Integer.toString(Calendar.getInstance().get(Calendar.MONTH));
        dateFormat +="-" + Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

        // banner and spot keep one date per pid, while news uses index 0, so one "offautonews0"
        // entry covers every news item.
        int index = pid;
        boolean supported = true;
        if (!Property.getInstance().isLoaded()) Property.getInstance().loadProperties (Configuration.getContext());
        switch (type_webview) {
            case "banner" :
            case "spot" :
                index = pid;
                break;
            case "news" :
                index = 0;
                break;
            default:
                // unknown types are not remembered
                supported = false;
                break;
        }
        // Unknown types are still logged and the properties are still written.
        if (supported) Property.getInstance().setValue("offauto" + type_webview + index, dateFormat);
        Logger.i(Promotion.TAG, "memorizeOffAutoParams. type_webview : " + type_webview + ", pid : " + index + ", today : " + dateFormat);
        Property.getInstance().writeProperties(Configuration.getContext());
    }
    /**
     * Builds the same key as memorizeOffAutoParams; for unknown types the Property lookup is
     * skipped.
     */
    public static String getOffAutoParams(String type_webview, int pid) {
        String result = "";
        int index = pid;
        if (!Property.getInstance().isLoaded()) Property.getInstance().loadProperties(Configuration.getContext());
        switch (type_webview) {
            case "banner" :
            case "spot" :
                index = pid;
                break;
            case "news" :
                index = 0;
                break;
            default:
                return result;
        }
        result = Property.getInstance().getValue("offauto" + type_webview + index);
        return result;
    }
    public void show (PromotionNetwork.ResponseInit response, final PromotionDialogListener listener) {
        show(response, false, listener);
    }
    public void show (PromotionNetwork.ResponseInit response, boolean isOfwForce, final PromotionDialogListener listener) {
        // Caller name from Logger, used only in the failure log below.
        String fApiName = Logger.getCallMethodName(2);
        initialize(parentContext, listener);
        ResultAPI resultApi;
        String dateFormat = "";
        // Same year-month-day format as memorizeOffAutoParams, so the equality test in the loop
        // can match a stored day.
        dateFormat += Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
        dateFormat +="-" + Integer.toString(Calendar.getInstance().get(Calendar.MONTH));
        dateFormat +="-" + Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        countWebView = response.webview_infos.size();
        for (int i = 0; i < countWebView; i++) {
            PromotionNetwork.ResponseInit.WebviewInfo info = response.webview_infos.get(i);
            // One entry with an empty url or style ends the whole call: views already added stay
            // in the layout, the dialog is not shown and RESPONSE_FAIL is reported.
            if (info.url.equals("") || info.style.equals("")) {
                Logger.w(Promotion.TAG, "[Mercury::show] responseInit error : " + info.toString());
                resultApi = new ResultAPI(ResultAPI.RESPONSE_FAIL, info.toString());
                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                listener.needDialogClosed(new ResultAPI(ResultAPI.RESPONSE_FAIL, info.toString()));
                return;
            }
            String offautoDay = getOffAutoParams(info.type_webview, info.pid);
            // An entry turned off today is skipped unless isOfwForce is set, in which case it is
            // shown and its view gets "on".
            if (dateFormat.equals(offautoDay)) {
                Logger.i(Promotion.TAG, "getOffAutoParams says you have already seen this webview.");
                if (!isOfwForce) continue;
            }

            PromotionView pView = null;
            // Styles other than fullscreen and banner produce no view and are dropped without a
            // log.
            if ("fullscreen".equals(info.style)) {
                pView = new PromotionViewFullscreen (Configuration.getContext(), info, ((isOfwForce)? "on":"off"), promotionViewRequirementListener);
            } else if ("banner".equals(info.style)) {
                pView = new PromotionViewBanner (Configuration.getContext(), info, ((isOfwForce)? "on":"off"), promotionViewRequirementListener);
            }
            if(pView != null){
                // Only the first valid view is started and added; the rest wait, so three valid
                // entries give one child and a queue of two.
                if (mMainLayout.getChildCount() > 0){
                    queuePromotionView.add(pView);
                }else{
                    pView.show(timeout);
                    mMainLayout.addView(pView);
                }
            }
        }

        // If every entry was skipped, the dialog is never shown and close is reported with a
        // default ResultAPI.
        if(mMainLayout.getChildCount() == 0){
            listener.needDialogClosed(new ResultAPI());
        }else {
            super.show();
            listener.onDialogShow();
        }
    }

    public void dismissMercury () {
        super.dismiss();
    }
    public void dismissOfferwall () { super.dismiss(); }

    /** Closes every view through the listener, as the page's own close does. */
    public void closeAllViews () { promotionViewRequirementListener.shouldAllViewClosed(); }

    // Mirror the activity's system UI flags and restore them whenever the fullscreen flag gets cleared.
    public void setSystemUiVisibility () {
        // activityVisibility is read once here, so the listener below restores these flags even if
        // the activity's flags change later.
        int activityVisibility = ((Activity)this.getParentContext()).getWindow().getDecorView().getSystemUiVisibility();
        View decorView = this.getWindow().getDecorView();
        decorView.setSystemUiVisibility(activityVisibility);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Reapplies the activity's flags only when the fullscreen bit has been cleared;
                // other changes are just logged.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    Log.i("PromotionImpl", "Pd visibility : " + visibility);
                    decorView.setSystemUiVisibility(activityVisibility);
                } else {
                    Log.i("PromotionImpl", "Pd visibility : " + visibility);
                }
            }
        });
    }

    public int getSystemUiVisibility () {
        // Reads the activity's current flags, unlike the value captured in setSystemUiVisibility.
        return ((Activity)this.getParentContext()).getWindow().getDecorView().getSystemUiVisibility();
    }
}
