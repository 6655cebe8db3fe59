/*
 * Chooses localized text for a promotion view: a loading message and a "don't show this again
 * today" label, each held in seventeen languages. Both public methods read the country and game
 * language from ModuleData and lowercase them. Each then walks the same ordered chain of exact
 * matches and returns the first hit, falling back to English. Nothing is cached, so every call
 * reads ModuleData again and reflects its current values.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import android.content.Context;
import android.text.TextUtils;

import com.daldavel.module.manager.ModuleData;

public class PromotionWords {
	/**
	 * Labels returned by getTextForCustomSizeView. The ZH and TW entries hold identical text, so
	 * the simplified or traditional branch choice makes no visible difference for this label.
	 */
	static final String DIALOG1_TEXT_EN = "Don't show this again today";
	static final String DIALOG1_TEXT_KO = "오늘 하루 다시 보지 않기";
	static final String DIALOG1_TEXT_FR = "Ne plus montrer aujourd'hui";
	static final String DIALOG1_TEXT_DE = "Heute nicht erneut anzeigen";
	static final String DIALOG1_TEXT_JA = "これ以上表示しない";
	static final String DIALOG1_TEXT_ZH = "今天不再提示";
	static final String DIALOG1_TEXT_TW = "今天不再提示";
	static final String DIALOG1_TEXT_RU = "Сегодня больше не показывать";
	static final String DIALOG1_TEXT_ES = "No Volver a Mostrar Hoy";
	static final String DIALOG1_TEXT_PT = "Não mostre mais hoje";
	static final String DIALOG1_TEXT_IN = "Jangan munculkan lagi hari ini";
	static final String DIALOG1_TEXT_MS = "Jangan Tunjukkan Lagi Pada Hari Ini";
	static final String DIALOG1_TEXT_VI = "Không hiển thị lại hôm nay";
	static final String DIALOG1_TEXT_TH = "ไม่แสดงอีกในวันนี้";
	static final String DIALOG1_TEXT_IT = "Non mostrare più oggi";
	static final String DIALOG1_TEXT_TR = "Bunu bugün tekrar gösterme";
	static final String DIALOG1_TEXT_AR = "لا تعرض هذا مرة أخرى اليوم";

	/**
	 * Loading messages returned by getProgressDialogText, one per branch of its language chain.
	 */
	static final String LOADING_TEXT_EN = "Please wait.";
	static final String LOADING_TEXT_KO = "잠시만 기다려 주세요.";
	static final String LOADING_TEXT_FR = "Chargement.";
	static final String LOADING_TEXT_DE = "Bitte warten.";
	static final String LOADING_TEXT_JA = "しばらくお待ちください。";
	static final String LOADING_TEXT_ZH = "请稍等。";
	static final String LOADING_TEXT_TW = "請稍等。";
	static final String LOADING_TEXT_RU = "Подождите.";
	static final String LOADING_TEXT_ES = "Por favor, espere.";
	static final String LOADING_TEXT_PT = "Por favor, aguarde.";
	static final String LOADING_TEXT_IN = "Harap tunggu.";
	static final String LOADING_TEXT_MS = "Sila tunggu.";
	static final String LOADING_TEXT_VI = "Vui lòng chờ.";
	static final String LOADING_TEXT_TH = "กรุณารอ.";
	static final String LOADING_TEXT_IT = "Attendere prego.";
	static final String LOADING_TEXT_TR = "Lütfen bekle.";
	static final String LOADING_TEXT_AR = "يرجى الانتظار.";
	
	/**
	 * Reads country and language, then tests the language against fixed codes in order; the first
	 * match decides the text, and the country matters only for a bare "zh".
	 */
	public static String getProgressDialogText(Context context) {
		String country = ModuleData.getInstance(context).getCountry();
		if (country != null) {
			// Lowercasing lets values such as "KO" or "Zh-Hant" match the lowercase literals
			// below; a null is left as is, and TextUtils.equals treats null as unequal to any
			// literal, so it falls through to English.
			country = country.toLowerCase();
		}
		String language = ModuleData.getInstance(context).getGameLanguage();
		if (language != null) {
			language = language.toLowerCase();
		}

		if (TextUtils.equals(language, "ko")) {
			return LOADING_TEXT_KO;
		}

		if (TextUtils.equals(language, "fr")) {
			return LOADING_TEXT_FR;
		}

		if (TextUtils.equals(language, "de")) {
			return LOADING_TEXT_DE;
		}

		if (TextUtils.equals(language, "ja")) {
			return LOADING_TEXT_JA;
		}

		// Script-tagged Chinese codes are resolved before bare "zh", so they never depend on the
		// country.
		if (TextUtils.equals(language, "zh-hans")) {
			return LOADING_TEXT_ZH;
		}

		if (TextUtils.equals(language, "zh-hant")) {
			return LOADING_TEXT_TW;
		}

		// Bare "zh" with country "HK" lowercases to "hk" and returns traditional text, while "CN"
		// skips this and reaches the next check. This test must stay above the plain "zh" check,
		// or it would never run.
		if (TextUtils.equals(language, "zh") && (TextUtils.equals(country, "tw") || TextUtils.equals(country, "hk") || TextUtils.equals(country, "mo"))) {
			return LOADING_TEXT_TW;
		}

		if (TextUtils.equals(language, "zh")) {
			return LOADING_TEXT_ZH;
		}

		if (TextUtils.equals(language, "ru")) {
			return LOADING_TEXT_RU;
		}

		if (TextUtils.equals(language, "es")) {
			return LOADING_TEXT_ES;
		}

		if (TextUtils.equals(language, "pt")) {
			return LOADING_TEXT_PT;
		}

		// Both "in" and "id" are accepted for Indonesian, since Java locales may report either
		// code.
		if (TextUtils.equals(language, "in") || TextUtils.equals(language, "id") ) {
			return LOADING_TEXT_IN;
		}

		if (TextUtils.equals(language, "ms")) {
			return LOADING_TEXT_MS;
		}

		if (TextUtils.equals(language, "vi")) {
			return LOADING_TEXT_VI;
		}

		if (TextUtils.equals(language, "th")) {
			return LOADING_TEXT_TH;
		}
		
		if (TextUtils.equals(language, "it")) {
			return LOADING_TEXT_IT;
		}

		if (TextUtils.equals(language, "tr")) {
			return LOADING_TEXT_TR;
		}

		if (TextUtils.equals(language, "ar")) {
			return LOADING_TEXT_AR;
		}
		
		// Reached for null, empty, "en", or any code not listed; matching is exact, so a regional
		// form such as "pt-br" also lands here.
		return LOADING_TEXT_EN;
	}
	
	/**
	 * Uses the same language and country reading and the same branch order as
	 * getProgressDialogText, but returns the DIALOG1 label instead, so both views agree on the
	 * language for a given setting.
	 */
	public static String getTextForCustomSizeView(Context context) {
		String country = ModuleData.getInstance(context).getCountry();
		if (country != null) {
			country = country.toLowerCase();
		}
		String language = ModuleData.getInstance(context).getGameLanguage();
		if (language != null) {
			language = language.toLowerCase();
		}

		if (TextUtils.equals(language, "ko")) {
			return DIALOG1_TEXT_KO;
		}

		if (TextUtils.equals(language, "fr")) {
			return DIALOG1_TEXT_FR;
		}

		if (TextUtils.equals(language, "de")) {
			return DIALOG1_TEXT_DE;
		}

		if (TextUtils.equals(language, "ja")) {
			return DIALOG1_TEXT_JA;
		}

		if (TextUtils.equals(language, "zh-hans")) {
			return DIALOG1_TEXT_ZH;
		}

		if (TextUtils.equals(language, "zh-hant")) {
			return DIALOG1_TEXT_TW;
		}

		// Same rule as the loading text: a bare "zh" with country tw, hk or mo returns traditional
		// text, and this check must stay ahead of the plain "zh" branch.
		if (TextUtils.equals(language, "zh") && (TextUtils.equals(country, "tw") || TextUtils.equals(country, "hk") || TextUtils.equals(country, "mo"))) {
			return DIALOG1_TEXT_TW;
		}

		if (TextUtils.equals(language, "zh")) {
			return DIALOG1_TEXT_ZH;
		}

		if (TextUtils.equals(language, "ru")) {
			return DIALOG1_TEXT_RU;
		}

		if (TextUtils.equals(language, "es")) {
			return DIALOG1_TEXT_ES;
		}

		if (TextUtils.equals(language, "pt")) {
			return DIALOG1_TEXT_PT;
		}

		if (TextUtils.equals(language, "in") || TextUtils.equals(language, "id") ) {
			return DIALOG1_TEXT_IN;
		}

		if (TextUtils.equals(language, "ms")) {
			return DIALOG1_TEXT_MS;
		}

		if (TextUtils.equals(language, "vi")) {
			return DIALOG1_TEXT_VI;
		}

		if (TextUtils.equals(language, "th")) {
			return DIALOG1_TEXT_TH;
		}

		if (TextUtils.equals(language, "it")) {
			return DIALOG1_TEXT_IT;
		}

		if (TextUtils.equals(language, "tr")) {
			return DIALOG1_TEXT_TR;
		}

		if (TextUtils.equals(language, "ar")) {
			return DIALOG1_TEXT_AR;
		}

		// English is the default for any language not matched above, including null.
		return DIALOG1_TEXT_EN;
	}
}
