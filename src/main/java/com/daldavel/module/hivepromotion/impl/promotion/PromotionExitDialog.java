/*
 * Wraps a three-button exit prompt built from a moregames response and forwards each choice to an
 * optional listener. Button 1 reports onExit, while button 2 and a cancel by back key or outside
 * touch both report onCancel. Button 3 opens response.url before reporting onMoreGames. The static
 * bShowing flag is shared by all instances: show() sets it, and only the dismiss listener clears
 * it, so a second show() before dismissal does nothing.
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

public class PromotionExitDialog {

    private final HiveDialog exitDialog;

    private static boolean bShowing = false;
    public PromotionExitDialog(final Context context, final PromotionNetwork.ResponseMoregames response, final PromotionExitDialogListener listener) {
        final HiveDialog.Builder builder = new HiveDialog.Builder(context);
        builder.setTitle(response.label_msg);
        builder.setButton1(response.label_close, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) listener.onExit();
            }
        });
        builder.setButton2(response.label_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) listener.onCancel();
            }
        });
        builder.setButton3(response.label_more, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty or null url skips the launch, but onMoreGames is still reported.
                if(!TextUtils.isEmpty(response.url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.url));
                    // NEW_TASK lets a context that is not an Activity start the viewer.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A launch failure, such as no app able to open the url, is only printed.
                    try{
                        context.startActivity(intent);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
                if(listener != null) listener.onMoreGames();
            }
        });
        exitDialog = builder.create();
        exitDialog.setCancelable(true);
        exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if(listener != null) listener.onCancel();
            }
        });
        exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                bShowing = false;
            }
        });
        exitDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if(listener != null) listener.onDialogShow();
            }
        });
    }

    public void show() {
        if(!bShowing){
            bShowing = true;
            // Posting to the main looper lets show() be called from any thread; the flag is set
            // before the post, so calls made in between are ignored.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    exitDialog.show();
                }
            });
        }
    }

    public interface PromotionExitDialogListener{
        void onExit();
        void onMoreGames();
        void onCancel();
        void onDialogShow();
    }
}
