/*
 * Shows a three-button review dialog whose title, message, button labels and link come from a
 * ResponseReview. The next, no and ok buttons call onNext, onCancel and onReview; ok first opens
 * the reply's url in an external view activity when it is non-empty, and backing out also reports
 * onNext. One static flag shared by all instances keeps show from presenting a second dialog until
 * the shown one is dismissed, and show posts to the main looper so callers need not be on the UI
 * thread.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.daldavel.module.hiveiap.HiveDialog;

public class PromotionReviewDialog {

	private final HiveDialog reviewDialog;
	/**
	 * Static, so it spans all instances: set in show and cleared only by the dismiss listener.
	 */
	private static boolean bShowing = false;

	public PromotionReviewDialog(final Context context, final PromotionNetwork.ResponseReview responseApiReview, final PromotionReviewDialogListener listener) {

		HiveDialog.Builder builder = new HiveDialog.Builder(context);
		builder.setTitle(responseApiReview.label_title);
		builder.setMessage(responseApiReview.label_msg);

		builder.setButton1(responseApiReview.label_next, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onNext();
			}
		});

		builder.setButton2(responseApiReview.label_no, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onCancel();
			}
		});

		builder.setButton3(responseApiReview.label_ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(responseApiReview.url)) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(responseApiReview.url));
					// NEW_TASK lets startActivity work from a non-Activity context; if the start
					// throws, the error is printed and onReview is still called.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						context.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (listener != null)
					listener.onReview();
			}
		});

		this.reviewDialog = builder.create();
		this.reviewDialog.setCancelable(true);
		// Back-press or outside-touch cancel is reported as onNext, not onCancel.
		this.reviewDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null)
					listener.onNext();
			}
		});
		this.reviewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				bShowing = false;
			}
		});
		this.reviewDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				if (listener != null)
					listener.onDialogShow();
			}
		});
	}

	public void show() {
		// The flag is set before posting, so a second call that arrives before the posted show
		// runs is also ignored.
		if (!bShowing) {
			bShowing = true;
			(new Handler(Looper.getMainLooper())).post(new Runnable() {
				@Override
				public void run() {
					reviewDialog.show();
				}
			});
		}
	}

	public interface PromotionReviewDialogListener {
		public void onReview();
		public void onCancel();
		public void onNext();
		public void onDialogShow();
	}
}
