/*
 * Turns a network response into a single-button dialog with title, message, email and mdn, using
 * no timer. The button reports to the caller's dismiss listener, passing the dialog, just before
 * the dialog dismisses itself.
 */
package com.daldavel.module.hiveiap;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class HiveIAPDialog {
    private final HiveDialog iapDialog;
    
    public HiveIAPDialog(Context context, HiveIAPNetwork.Response response, final DialogInterface.OnDismissListener listener) {
        HiveDialog.Builder builder = new HiveDialog.Builder(context);
        
        builder.setTitle(response.title);
        builder.setMessage(response.message);
        builder.setEmail(response.email);
        builder.setMdn(response.mdn);
        builder.setButton1(response.button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // iapDialog is assigned after this listener is created but before any click
                    // can occur, so the value passed is the built dialog.
                    listener.onDismiss(iapDialog);
                }
            }
        });
        
        iapDialog = builder.create();
    }
    
    public void show() {
        // Showing is posted to the main looper, so show() can be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                iapDialog.show();
            }
        });
    }
}
