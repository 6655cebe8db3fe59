/*
 * Constant keys, all prefixed "promotion.", for stored values: request times for the main page,
 * custom, custom view, custom board, news, notice and full banner pages, plus the offerwall state
 * and whether a companion send happened.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

public class PromotionKeys {
    public static final String TIME_REQUESTED_MAINPAGE = "promotion.time_requested_mainpage";
    public static final String TIME_REQUESTED_CUSTOM = "promotion.time_requested_custom";
    public static final String TIME_REQUESTED_CUSTOMVIEW = "promotion.time_requested_customview";
    public static final String TIME_REQUESTED_CUSTOMBOARD = "promotion.time_requested_customboard";

    public static final String TIME_REQUESTED_NEWS = "promotion.time_requested_new";
    public static final String TIME_REQUESTED_NOTICE = "promotion.time_requested_notice";
    public static final String TIME_REQUESTED_FULLBANNER = "promotion.time_requested_fullbanner";

    public static final String OFFERWALL_STATE = "promotion.offerwall_state";

    public static final String IS_COMPANION_SENDED = "promotion.is_companion_sended";
}
