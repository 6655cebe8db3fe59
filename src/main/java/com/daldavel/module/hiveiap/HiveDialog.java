/*
 * Builds and runs a modal dialog that cannot be cancelled, whose layout, views and drawables are
 * all looked up by resource name at runtime. Callers fill one HiveDialogParams through the chained
 * Builder setters and call create(). The constructor reads those params once to hide empty
 * sections, choose a one-, two- or three-button layout, and attach shared touch and click
 * listeners. An optional countdown runs on a java.util.Timer thread but posts every tick to the
 * main looper, decrementing params.remainingTime and ending the process when it reaches zero. A
 * button click runs that button's listener and then dismisses, and dismiss always stops the timer.
 */
package com.daldavel.module.hiveiap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The constructor takes the private HiveDialogParams type, so instances come from Builder.create()
 * or from code inside this class.
 */
public class HiveDialog extends Dialog {
    /**
     * Set only when a countdown is started and left null otherwise, which dismiss() checks before
     * cancelling.
     */
    private Timer timer;

    protected HiveDialog(final HiveDialogParams params) {
        super(params.context);
        
        // The title bar must be removed before setContentView, because window features cannot be
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches do not close the dialog, so it closes only through a
        // button click, the countdown reaching zero, or a direct dismiss() call.
        setCancelable(false);
        // A fully transparent window background leaves only what the inflated layout draws itself.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        
        // The dim flag is required for dimAmount to take effect; 0.8 darkens the screen behind the
        // dialog to 80 percent.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);
        
        // The layout is found by name in the context's package, so a layout named hivedialog must
        // exist there.
        setContentView(getResourceId("layout", "hivedialog"));
        
        TextView tv_title = (TextView)findViewById(getResourceId("id", "hivedialog_title"));
        TextView tv_message = (TextView)findViewById(getResourceId("id", "hivedialog_message"));
        RelativeLayout rl_timer = (RelativeLayout)findViewById(getResourceId("id", "hivedialog_timer_layout"));
        final TextView tv_timer = (TextView)findViewById(getResourceId("id", "hivedialog_timer"));
        LinearLayout ll_userContact = (LinearLayout)findViewById(getResourceId("id", "hivedialog_user_contact_layout"));
        LinearLayout ll_userEmail = (LinearLayout)findViewById(getResourceId("id", "hivedialog_user_email_layout"));
        LinearLayout ll_userMdn = (LinearLayout)findViewById(getResourceId("id", "hivedialog_user_mdn_layout"));
        TextView tv_email = (TextView)findViewById(getResourceId("id", "hivedialog_icon_email_input"));
        TextView tv_mdn = (TextView)findViewById(getResourceId("id", "hivedialog_icon_mdn_input"));
        RelativeLayout rl_button2 = (RelativeLayout)findViewById(getResourceId("id", "hivedialog_3button_center_area_layout"));
        RelativeLayout rl_button3 = (RelativeLayout)findViewById(getResourceId("id", "hivedialog_3button_right_area_layout"));
        final TextView tv_btnLeft = (TextView)findViewById(getResourceId("id", "hivedialog_3button_1_left"));
        final ImageView iv_btnLeft = (ImageView)findViewById(getResourceId("id", "hivedialog_3touch_1_left"));
        final TextView tv_btnCenter = (TextView)findViewById(getResourceId("id", "hivedialog_3button_2_center"));
        final ImageView iv_btnCenter = (ImageView)findViewById(getResourceId("id", "hivedialog_3touch_2_center"));
        final TextView tv_btnRight = (TextView)findViewById(getResourceId("id", "hivedialog_3button_3_right"));
        final ImageView iv_btnRight = (ImageView)findViewById(getResourceId("id", "hivedialog_3touch_3_right"));
        
        // A null or empty title removes the view entirely (GONE, not just blank). Otherwise the
        // text gets a fake-bold paint flag, which keeps any spans from Html parsing.
        if (TextUtils.isEmpty(params.title)) {
            tv_title.setVisibility(View.GONE);
        } else {
            tv_title.setText(params.title);
            tv_title.setPaintFlags(tv_title.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        }
        
        if (TextUtils.isEmpty(params.message)) {
            tv_message.setVisibility(View.GONE);
        } else {
            tv_message.setText(params.message);
        }
        
        // Both the default of -1 and 0 mean no countdown. The timer starts here in the
        // constructor, not when the dialog is shown, so the countdown runs even before show().
        if (params.remainingTime > 0) {
            tv_timer.setText(calTime(params.remainingTime));
            
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own background thread, and views may only be
                    // changed on the main thread, so each tick is posted there.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Trace for setTimer(3): the first text is 00:00:03. Ticks at 0 s, 1 s
                            // and 2 s show 02, 01 and 00. The tick at 3 s finds 0 and takes this
                            // branch.
                            if (params.remainingTime <= 0) {
                                params.remainingTime = 0;
                                tv_timer.setText(calTime(params.remainingTime));
                                
                                timer.cancel();
                                dismiss();
                                
                                // This ends the whole application process after the dialog closes,
                                // not just the dialog.
                                System.exit(0);
                            } else {
                                params.remainingTime--;
                                tv_timer.setText(calTime(params.remainingTime));
                            }
                        }
                    });
                }
            };
            // With no initial delay, the first tick decrements right away, so the starting value
            // is replaced almost at once. Ticks then follow every 1000 ms, which makes
            // remainingTime a count of seconds.
            timer.schedule(timerTask, 0, 1000);
        } else {
            rl_timer.setVisibility(View.GONE);
        }
        
        // The contact block is hidden only when both email and mdn are empty. Otherwise each row
        // is hidden or filled on its own.
        if (TextUtils.isEmpty(params.email) && TextUtils.isEmpty(params.mdn)) {
            ll_userContact.setVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(params.email)) {
                ll_userEmail.setVisibility(View.GONE);
            } else {
                tv_email.setText(params.email);
            }
            
            if (TextUtils.isEmpty(params.mdn)) {
                ll_userMdn.setVisibility(View.GONE);
            } else {
                tv_mdn.setText(params.mdn);
            }
        }
        
        // The layout follows the highest button whose text is set. A non-empty button3Text gives
        // three buttons even if button2Text is empty, and in that case the center button shows no
        // text.
        if (!TextUtils.isEmpty(params.button3Text)) {
            tv_btnLeft.setBackgroundResource(getResourceId("drawable", "hivedialog_3button_1_left"));
            iv_btnLeft.setBackgroundResource(getResourceId("drawable", "hivedialog_3touch_1_left"));
            
            tv_btnCenter.setBackgroundResource(getResourceId("drawable", "hivedialog_3button_2_center"));
            iv_btnCenter.setBackgroundResource(getResourceId("drawable", "hivedialog_3touch_2_center"));
            
            tv_btnRight.setBackgroundResource(getResourceId("drawable", "hivedialog_3button_3_right"));
            iv_btnRight.setBackgroundResource(getResourceId("drawable", "hivedialog_3touch_3_right"));
            
            tv_btnLeft.setText(params.button1Text);
            tv_btnCenter.setText(params.button2Text);
            tv_btnRight.setText(params.button3Text);
        } else if (!TextUtils.isEmpty(params.button2Text)) {
            tv_btnRight.setVisibility(View.GONE);
            iv_btnRight.setVisibility(View.GONE);
            rl_button3.setVisibility(View.GONE);
            
            tv_btnLeft.setBackgroundResource(getResourceId("drawable", "hivedialog_2button_1_left"));
            iv_btnLeft.setBackgroundResource(getResourceId("drawable", "hivedialog_2touch_1_left"));
            
            tv_btnCenter.setBackgroundResource(getResourceId("drawable", "hivedialog_2button_2_right"));
            iv_btnCenter.setBackgroundResource(getResourceId("drawable", "hivedialog_2touch_2_right"));
            
            tv_btnLeft.setText(params.button1Text);
            tv_btnCenter.setText(params.button2Text);
            tv_btnCenter.setTextColor(tv_btnRight.getTextColors());
        } else {
            tv_btnCenter.setVisibility(View.GONE);
            iv_btnCenter.setVisibility(View.GONE);
            rl_button2.setVisibility(View.GONE);
            
            tv_btnRight.setVisibility(View.GONE);
            iv_btnRight.setVisibility(View.GONE);
            rl_button3.setVisibility(View.GONE);
            
            tv_btnLeft.setBackgroundResource(getResourceId("drawable", "hivedialog_1button_1"));
            iv_btnLeft.setBackgroundResource(getResourceId("drawable", "hivedialog_1touch_1"));
            
            tv_btnLeft.setText(params.button1Text);
            tv_btnLeft.setTextColor(tv_btnRight.getTextColors());
        }
        
        // One listener serves all three buttons and tells them apart by view id. A press shows the
        // matching touch-overlay image, and a release hides it again.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // The event is recycled once this returns, so its action is read now.
                final int action = event.getAction();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (action == MotionEvent.ACTION_DOWN) {
                            if (v.getId() == tv_btnLeft.getId()) {
                                iv_btnLeft.setVisibility(View.VISIBLE);
                            } else if (v.getId() == tv_btnCenter.getId()) {
                                iv_btnCenter.setVisibility(View.VISIBLE);
                            } else if (v.getId() == tv_btnRight.getId()) {
                                iv_btnRight.setVisibility(View.VISIBLE);
                            }
                        } else if (action == MotionEvent.ACTION_UP) {
                            if (v.getId() == tv_btnLeft.getId()) {
                                iv_btnLeft.setVisibility(View.INVISIBLE);
                            } else if (v.getId() == tv_btnCenter.getId()) {
                                iv_btnCenter.setVisibility(View.INVISIBLE);
                            } else if (v.getId() == tv_btnRight.getId()) {
                                iv_btnRight.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });
                // Returning false leaves the event unconsumed, so the view's normal click handling
                // still runs and reaches clickListener.
                return false;
            }
        };
        
        // The button's listener runs first and dismiss follows, so a listener still sees the
        // dialog as showing. Posting delays both until the current touch dispatch has finished.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (v.getId() == tv_btnLeft.getId()) {
                            if (params.button1Listener != null) {
                                params.button1Listener.onClick(v);
                            }
                        } else if (v.getId() == tv_btnCenter.getId()) {
                            if (params.button2Listener != null) {
                                params.button2Listener.onClick(v);
                            }
                        } else if (v.getId() == tv_btnRight.getId()) {
                            if (params.button3Listener != null) {
                                params.button3Listener.onClick(v);
                            }
                        }
                        
                        // The dialog dismisses after every button click, including when that
                        // button has no listener.
                        dismiss();
                    }
                });
            }
        };
        
        tv_btnLeft.setOnTouchListener(touchListener);
        tv_btnLeft.setOnClickListener(clickListener);
        
        tv_btnCenter.setOnTouchListener(touchListener);
        tv_btnCenter.setOnClickListener(clickListener);
        
        tv_btnRight.setOnTouchListener(touchListener);
        tv_btnRight.setOnClickListener(clickListener);
    }

    /**
     * Stops the countdown, so a dialog closed before it ends does not end the process later.
     */
    @Override
    public void dismiss() {
        // The field is null when no countdown was set. When it is set, a second cancel after the
        // one in the countdown path does nothing more.
        if (timer != null) {
            timer.cancel();
        }
        super.dismiss();
    }

    
    /**
     * Formats a number of seconds as zero-padded hh:mm:ss. For example, 3725 gives hour 1, minute
     * (3725-3600)/60 = 2, and second 3725-3600-120 = 5, which is "01:02:05". 0 gives "00:00:00".
     * Hours of 100 or more print as three digits, because there is no day part.
     */
    private String calTime(int remain_time) {
        // hour
        int hour = remain_time / 60 / 60;
        
        // minute = remain time - ( hour * 60minute * 60second )
        int minute = (remain_time - ( hour * 60 * 60 )) / 60;
        
        // second = remain time - ( hour * 60minute * 60second ) - ( minute * 60second )
        int second = remain_time - ( hour * 60 * 60 ) - ( minute * 60 );
        
        String cal_time = "";
        
        if (hour < 10) {
            cal_time += "0" + String.valueOf(hour) + ":";
        } else {
            cal_time += String.valueOf(hour) + ":";
        }
        
        if (minute < 10) {
            cal_time += "0" + String.valueOf(minute) + ":";
        } else {
            cal_time += String.valueOf(minute) + ":";
        }
        
        if (second < 10) {
            cal_time += "0" + String.valueOf(second);
        } else {
            cal_time += String.valueOf(second);
        }
        
        return cal_time;
    }
    
    
    /**
     * Resolves a resource id by type and name in the context's package at runtime instead of
     * through generated R fields. getIdentifier returns 0 when no resource has that name.
     */
    private int getResourceId(String type, String name) {
        return getContext().getResources().getIdentifier(name, type, getContext().getPackageName());
    }
    
    
    /**
     * TargetApi(24) covers the two-argument Html.fromHtml overload. Each setHtml method calls it
     * only when SDK_INT is N or higher, and uses the one-argument form below that.
     */
    @TargetApi(24)
    public static class Builder {
        /**
         * Every setter writes into this one params object, and create() passes it by reference.
         * Dialogs built from this builder therefore share it with the builder, including the
         * remainingTime that the countdown decrements.
         */
        private final HiveDialogParams hiveDialogParams;
        
        public Builder(Context context) {
            hiveDialogParams = new HiveDialogParams(context);
        }
        
        /**
         * Each setHtml variant parses its markup into styled text and passes it to the matching
         * plain setter, which stores it unchanged.
         */
        public Builder setHtmlTitle(String title) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return setTitle(Html.fromHtml(title));
            } else {
                return setTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
            }
        }
        
        public Builder setTitle(CharSequence title) {
            hiveDialogParams.title = title;
            return this;
        }
        
        
        public Builder setHtmlMessage(String message) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return setMessage(Html.fromHtml(message));
            } else {
                return setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
            }
        }
        
        public Builder setMessage(CharSequence message) {
            hiveDialogParams.message = message;
            return this;
        }
        
        
        /**
         * The value is in seconds. Zero or a negative value hides the timer row and starts no
         * countdown.
         */
        public Builder setTimer(int remainingTime) {
            hiveDialogParams.remainingTime = remainingTime;
            return this;
        }
        
        
        public Builder setHtmlEmail(String email) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return setEmail(Html.fromHtml(email));
            } else {
                return setEmail(Html.fromHtml(email, Html.FROM_HTML_MODE_LEGACY));
            }
        }
        
        public Builder setEmail(CharSequence email) {
            hiveDialogParams.email = email;
            return this;
        }
        
        
        public Builder setHtmlMdn(String mdn) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return setMdn(Html.fromHtml(mdn));
            } else {
                return setMdn(Html.fromHtml(mdn, Html.FROM_HTML_MODE_LEGACY));
            }
        }
        
        public Builder setMdn(CharSequence mdn) {
            hiveDialogParams.mdn = mdn;
            return this;
        }
        
        
        /**
         * Button 1 is always shown: it is the left button with two or three buttons, and the only
         * button otherwise.
         */
        public Builder setHtmlButton1(String buttonText, android.view.View.OnClickListener listener) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return setButton1(Html.fromHtml(buttonText), listener);
            } else {
                return setButton1(Html.fromHtml(buttonText, Html.FROM_HTML_MODE_LEGACY), listener);
            }
        }
        
        public Builder setButton1(CharSequence buttonText, android.view.View.OnClickListener listener) {
            hiveDialogParams.button1Text = buttonText;
            hiveDialogParams.button1Listener = listener;
            return this;
        }
        
        
        /**
         * Button 2 is the center button in three-button mode and the right button in two-button
         * mode.
         */
        public Builder setHtmlButton2(String buttonText, android.view.View.OnClickListener listener) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return setButton2(Html.fromHtml(buttonText), listener);
            } else {
                return setButton2(Html.fromHtml(buttonText, Html.FROM_HTML_MODE_LEGACY), listener);
            }
        }
        
        public Builder setButton2(CharSequence buttonText, android.view.View.OnClickListener listener) {
            hiveDialogParams.button2Text = buttonText;
            hiveDialogParams.button2Listener = listener;
            return this;
        }
        
        
        /**
         * A non-empty button 3 text switches the dialog to the three-button layout.
         */
        public Builder setHtmlButton3(String buttonText, android.view.View.OnClickListener listener) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return setButton3(Html.fromHtml(buttonText), listener);
            } else {
                return setButton3(Html.fromHtml(buttonText, Html.FROM_HTML_MODE_LEGACY), listener);
            }
        }
        
        public Builder setButton3(CharSequence buttonText, android.view.View.OnClickListener listener) {
            hiveDialogParams.button3Text = buttonText;
            hiveDialogParams.button3Listener = listener;
            return this;
        }
        
        
        /**
         * Each call builds a new dialog from the same shared params.
         */
        public HiveDialog create() {
            return new HiveDialog(hiveDialogParams);
        }
    }
    
    
    /**
     * The defaults produce a dialog with no title, no message, no timer, no contact rows and one
     * empty button. Null texts hide their views, and null listeners are skipped when clicked.
     */
    private static class HiveDialogParams {
        protected Context context;
        
        protected CharSequence title = null;
        protected CharSequence message = null;
        /**
         * -1 means no countdown. Once a countdown runs, the dialog lowers this value by one each
         * second until it reaches 0.
         */
        protected int remainingTime = -1;
        protected CharSequence email = null;
        protected CharSequence mdn = null;
        protected CharSequence button1Text = null;
        protected CharSequence button2Text = null;
        protected CharSequence button3Text = null;
        protected android.view.View.OnClickListener button1Listener = null;
        protected android.view.View.OnClickListener button2Listener = null;
        protected android.view.View.OnClickListener button3Listener = null;

        public HiveDialogParams(Context context) {
            this.context = context;
        }
    }
}
