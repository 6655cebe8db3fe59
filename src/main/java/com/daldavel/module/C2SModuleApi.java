/*
 * Besides tagging delegate results, each constant keys its own first-in, first-out handler queue
 * in C2SModuleCompletionHandlerList. A handler pushed under one tag is popped only by a result
 * under that same tag.
 */
package com.daldavel.module;

/**
 * Tags the results handed to C2SModule.delegate with the API they answer.
 */
public enum C2SModuleApi {
	SocialInitialize,
	SnsLogin,
	SnsShow,
	SnsMessage,
	HiveIapInitialize,
	HiveIapInfo,
	HiveIapShow,
	HiveIapPurchase,
	HiveIapRestore,
	HivePromotionGetOfferwallState,
	HivePromotionInfo,
	HivePromotionShow,
	PromotionShow,
	PromotionCompanion,
	InappDescription,
	InappFinish,
	InappPrepare,
	InappPurchase,
	InappRequestBalance,
	InappRestore,
	InappUpdated,
	TrackingSendEvent,
	TrackingSetEnable,
	EngagementStart,
	EngagementEnd,
	EngagementGameScheme,
	EngagementConsumeCoupon,
	InterworkStart,
	InterworkDelegate
}
