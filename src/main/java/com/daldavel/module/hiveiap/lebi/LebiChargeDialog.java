/*
 * Builds a two-button HiveDialog telling the user their balance is short, with the current balance
 * shown in the message. The texts are picked from the game language and the country. The left
 * button calls listener.onCancel and the right button calls listener.onCharge; with a null
 * listener, neither button calls anything. show() posts to the main looper, so it can be called
 * from any thread.
 */
package com.daldavel.module.hiveiap.lebi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.daldavel.module.hiveiap.HiveDialog;
import com.daldavel.module.manager.ModuleManager;

import java.util.Locale;

public class LebiChargeDialog {
	private final HiveDialog lebiChargeDialog;
	
	private String textTitle;
	private String textMessage;
	private String textBtnLeft;
	private String textBtnRight;
	
	public LebiChargeDialog(Context context, int balance, final LebiChargeDialogListener listener) {
		HiveDialog.Builder builder = new HiveDialog.Builder(context);
		// Must run before the message is assembled, because it fills the text fields read below.
		setText(context);
		// HTML message with the label in grey followed by the balance in red; for language "ko"
		// and a balance of 30, this is "보유러비 : " then a red "30".
		String messageWithBalance = 
				"<font color=\"#777777\">" + textMessage + "</font>" +
				"<font color=\"#D82A2A\">" + String.valueOf(balance) + "</font>";
		builder.setTitle(textTitle);
		builder.setHtmlMessage(messageWithBalance);

		builder.setButton1(textBtnLeft, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onCancel();
				}
			}
		});
		builder.setButton2(textBtnRight, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onCharge();
				}
			}
		});
		
		lebiChargeDialog = builder.create();
	}
	
	public void show() {
		// Posted to the main looper because dialogs must be shown from the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				lebiChargeDialog.show();
			}
		});
	} 
	
	/**
	 * Exact language tags "ko", "zh-hant" and "zh-hans" take precedence over country. Otherwise,
	 * country TW, HK or MO selects traditional Chinese, and anything else falls back to simplified
	 * Chinese, including a null language and country. Example: language "EN" and country "hk"
	 * become "en" and "HK", match no language, and select traditional Chinese.
	 */
	private void setText(Context context) {
		
		String language = ModuleManager.getDatas(context).getGameLanguage();
		String country = ModuleManager.getDatas(context).getCountry();
		
		// A null value becomes an empty string so the case conversion cannot throw; an empty
		// string simply matches no branch.
		if (language != null) {
			language = language.toLowerCase(Locale.US);
		} else {
			language = "";
		}
		
		if (country != null) {
			country = country.toUpperCase(Locale.US);
		} else {
			country = "";
		}
		
		if (TextUtils.equals("ko", language)) {
			textTitle = "러비가 부족합니다.\n충전페이지로 이동하시겠습니까?";
			textMessage = "보유러비 : ";
			textBtnLeft = "취소";
			textBtnRight = "확인";	
			
		} else if (TextUtils.equals("zh-hant", language)) { // 중국어 - 번체
			textTitle = "樂幣不足。\n是否前往加值?";
			textMessage = "擁有樂幣數 : ";	
			textBtnLeft = "取消";
			textBtnRight = "確認";	
			
		} else if (TextUtils.equals("zh-hans", language)) { // 중국어 - 간체
			textTitle = "乐币不足。\n是否跳转至充值界面?";
			textMessage = "乐币余额 : ";	
			textBtnLeft = "取消";
			textBtnRight = "确认";	
			
		} else if (TextUtils.equals("TW", country) || TextUtils.equals("HK", country) || TextUtils.equals("MO", country)) { // 중국어 - 번체
			textTitle = "樂幣不足。\n是否前往加值?";
			textMessage = "擁有樂幣數 : ";	
			textBtnLeft = "取消";
			textBtnRight = "確認";
			
		} else {
			textTitle = "乐币不足。\n是否跳转至充值界面?";
			textMessage = "乐币余额 : ";	
			textBtnLeft = "取消";
			textBtnRight = "确认";	
		}
	}
	
    public interface LebiChargeDialogListener {
    	void onCharge();
    	void onCancel();
    }
    
}
