/*
 * Bridges JSON or argument-map requests to the static API of the promotion library and reports
 * each outcome as a C2SModuleArgument map with a C2SModuleError. Every public request comes in
 * four overloads (JSON string or argument, each with or without a handler), and all of them funnel
 * into the argument-plus-handler form. When no handler is given, a default one forwards the result
 * to the inherited delegate, tagged with the matching C2SModuleApi id. The initialize method picks
 * the library's zone from the module manager's server state and hands it the current activity.
 * Info and Show require the inherited social.vid, pass social.uid to the library, and convert
 * library failures through getHiveError.
 */
package com.daldavel.module;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.hivepromotion.Configuration;
import com.daldavel.module.hivepromotion.Promotion;
import com.daldavel.module.hivepromotion.ResultAPI;
import com.daldavel.module.hivepromotion.impl.PlatformHelperImpl;
import com.daldavel.module.hivepromotion.impl.PromotionImpl;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.useracquisition.UAData;
import com.daldavel.module.useracquisition.UAResult;
import com.daldavel.module.useracquisition.UserAcquisition;
import com.daldavel.module.useracquisition.UserAcquisitionInterface;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class C2SModuleHivePromotion extends C2SModule {

    /**
     * Public field, set to a new Promotion by the constructor each time a module object is built.
     */
    public Promotion libHivePromotion = null;

    public C2SModuleHivePromotion() {
        libHivePromotion = new Promotion();
    }

    public C2SModuleError initialize(C2SModuleArgument arg) {
        boolean showLog = arg.getBoolean("showLog");
        // Live maps to REAL, staging to TEST and sandbox to SANDBOX, and any other server state
        // falls back to REAL. The zone and log flag are set before Promotion.init and
        // PromotionImpl initialize run.
        switch (ModuleManager.getInstance().getServerState()) {
            case LIVE_SERVER: Configuration.setZone(Configuration.ZoneType.REAL); break;
            case STAGING_SERVER: Configuration.setZone(Configuration.ZoneType.TEST); break;
            case SANDBOX_SERVER: Configuration.setZone(Configuration.ZoneType.SANDBOX); break;
            default: Configuration.setZone(Configuration.ZoneType.REAL); break;
        }
        Configuration.setUseLog(showLog);
        Promotion.init(this.weakActivity.get());
        PromotionImpl.getInstance().initialize();
        // The same showLog flag also switches logging on the user acquisition singleton, which is
        // created here for the current activity if needed.
        UserAcquisition.getInstance(this.weakActivity.get()).setLogged(showLog);
        return new C2SModuleError();
    }

    /**
     * Uses the inherited gson to parse the JSON. A null or empty string leaves arg null, and the
     * argument overload replaces that with an empty C2SModuleArgument. A parse failure returns
     * InvalidJsonFormat with the exception message, and no handler is called. The other String
     * overloads in this class follow the same pattern.
     */
    public static C2SModuleError GetOfferwallState(String json)
    {
        C2SModuleArgument arg = null;
        if(json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e){
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return GetOfferwallState(arg, null);
    }

    public static C2SModuleError GetOfferwallState(String json, C2SModuleCompletionHandler handler)
    {
        C2SModuleArgument arg = null;
        if(json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e){
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return GetOfferwallState(arg, handler);
    }

    public static C2SModuleError GetOfferwallState(C2SModuleArgument arg)
    {
        return GetOfferwallState(arg, null);
    }

    /**
     * Works synchronously: the handler is called before this method returns, and the incoming
     * argument's contents are not read.
     */
    public static C2SModuleError GetOfferwallState(C2SModuleArgument arg, C2SModuleCompletionHandler handler)
    {
        if (null == arg)
        {
            arg = new C2SModuleArgument();
        }
        if (null == handler)
        {
            handler = new C2SModuleCompletionHandler()
                    {
                        public void onComplete(C2SModuleArgument arg, C2SModuleError error)
                        {
                            delegate.C2SModuleResult(C2SModuleApi.HivePromotionGetOfferwallState, arg, error);
                        }
                    };
        }
        // Starts at -1, the same value UNKNOWN produces. For example, an ENABLED state sends
        // {"offerwallState": -14} to the handler, and DISABLED sends -15.
        int result = -1;
        switch (Promotion.getOfferwallState()) {
            case ENABLED: result = -14; break;
            case DISABLED: result = -15; break;
            case UNKNOWN: result = -1; break;
        }

        C2SModuleArgument callback = new C2SModuleArgument();
        callback.put("offerwallState", result);
        handler.onComplete(callback, null);
        return new C2SModuleError();
    }

    public static C2SModuleError Info(String json) {
        C2SModuleArgument arg = null;
        if(json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e){
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Info(arg, null);
    }

    public static C2SModuleError Info(String json, C2SModuleCompletionHandler handler)
    {
        C2SModuleArgument arg = null;
        if(json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e){
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Info(arg, handler);
    }

    public static C2SModuleError Info(C2SModuleArgument arg)
    {
        return Info(arg, null);
    }

    /**
     * The returned error reports only synchronous validation failures. When a request is sent, the
     * result arrives later through the handler, and the method returns a default C2SModuleError at
     * once.
     */
    public static C2SModuleError Info(C2SModuleArgument arg, C2SModuleCompletionHandler handler)
    {
        if (null == arg) {
            arg = new C2SModuleArgument();
        }

        if (null == handler) {
            handler = new C2SModuleCompletionHandler()
            {
                public void onComplete(C2SModuleArgument arg, C2SModuleError error)
                {
                    delegate.C2SModuleResult(C2SModuleApi.HivePromotionInfo, arg, error);
                }
            };
        }

        // A missing virtual id returns NeedLogin before the type is checked, and the handler is
        // never called. The request itself uses social.uid, not vid.
        if (null == social.vid) {
            return new C2SModuleError("virtual id is missing", C2SModuleError.Code.NeedLogin);
        }

        final String callType = arg.getString("type");
        if(TextUtils.isEmpty(callType)){
            return new C2SModuleError("type is missing.", C2SModuleError.Code.InvalidArg);
        }

        // Badge info needs no content key, and its callback type is always the literal "badge".
        if ("badge".equals(callType)) {
            // Unlike Show, Info does not call the handler directly. It pushes the handler under
            // the HivePromotionInfo key before the request is sent, and the listener hands the
            // result to Pop under the same key.
            completionHandlerList.Push(C2SModuleApi.HivePromotionInfo, handler);
            Promotion.getBadgeInfo(social.uid, new Promotion.PromotionBadgeInfoListener() {
                @Override
                public void onReceiveInfo(ResultAPI result, ArrayList<Promotion.PromotionBadge> list) {
                    if (result.isSuccess()) {
                        C2SModuleArgument callback = new C2SModuleArgument();
                        callback.put("type", "badge");
                        JSONArray jArray = new JSONArray();

                        try {
                            // Each entry's toJSON goes in at its own index. A JSONException ends
                            // the loop early, but the entries added so far are still sent. The
                            // data value is the array's string form, for example "[{…},{…}]" for
                            // two badges.
                            for (int i = 0; i < list.size(); i++) {
                                jArray.put(i, list.get(i).toJSON());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        callback.put("data", jArray.toString());
                        completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, callback, null);
                    } else {
                        // On failure the callback argument is null, and the error comes from
                        // getHiveError.
                        completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, null, getHiveError(result));
                    }
                }
            });
            return new C2SModuleError();
        } else if ("customView".equals(callType) || "customBoard".equals(callType) || "direct".equals(callType) || "spot".equals(callType)) {
            final String requestKey = arg.getString("contentKey");
            if (TextUtils.isEmpty(requestKey)) {
                return new C2SModuleError("no content key.", C2SModuleError.Code.InvalidArg);
            }

            Promotion.PromotionCustomType customType = null;
            // customView maps to VIEW, customBoard to BOARD, direct to DIRECT and spot to SPOT.
            // Only these four strings reach this switch.
            switch (callType) {
                case "customView": customType = Promotion.PromotionCustomType.VIEW; break;
                case "customBoard": customType = Promotion.PromotionCustomType.BOARD; break;
                case "direct": customType = Promotion.PromotionCustomType.DIRECT; break;
                case "spot": customType = Promotion.PromotionCustomType.SPOT; break;
            }

            if (null == customType) {
                return new C2SModuleError("no view type.", C2SModuleError.Code.InvalidArg);
            }

            completionHandlerList.Push(C2SModuleApi.HivePromotionInfo, handler);
            // The caller's type string is kept, so the callback's "type" echoes exactly what was
            // requested, for example "spot".
            Promotion.getViewInfo(customType, requestKey, social.uid, new Promotion.PromotionViewInfoListener() {
                @Override
                public void onReceiveInfo(ResultAPI result, ArrayList<Promotion.PromotionViewInfo> list) {
                    if (result.isSuccess()) {
                        C2SModuleArgument callback = new C2SModuleArgument();
                        callback.put("type", callType);
                        JSONArray jArray = new JSONArray();

                        try {
                            for(int i = 0; i <list.size(); i++) {
                                jArray.put(i, list.get(i).toJSON());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.put("data", jArray.toString());
                        completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, callback, null);
                    } else {
                        completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, null, getHiveError(result));
                    }
                }
            });
            return new C2SModuleError();
        } else {
            // Any other type returns InvalidArg, including view types such as "news" that Show
            // accepts.
            return new C2SModuleError("no info type.", C2SModuleError.Code.InvalidArg);
        }
    }

    public static C2SModuleError Show(String json) {
        C2SModuleArgument arg = null;
        if(json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e){
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Show(arg, null);
    }

    public static C2SModuleError Show(String json, C2SModuleCompletionHandler handler)
    {
        C2SModuleArgument arg = null;
        if(json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e){
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Show(arg, handler);
    }

    public static C2SModuleError Show(C2SModuleArgument arg)
    {
        return Show(arg, null);
    }

    /**
     * Works with the same synchronous-error and asynchronous-result split as Info. Here, though,
     * each listener calls the handler directly rather than going through completionHandlerList.
     */
    public static C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler handler)
    {
        if (null == arg) {
            arg = new C2SModuleArgument();
        }

        if (null == handler) {
            handler = new C2SModuleCompletionHandler()
            {
                public void onComplete(C2SModuleArgument arg, C2SModuleError error)
                {
                    delegate.C2SModuleResult(C2SModuleApi.HivePromotionShow, arg, error);
                }
            };
        }

        if (null == social.vid) {
            return new C2SModuleError("virtual id is missing", C2SModuleError.Code.NeedLogin);
        }

        final String callType = arg.getString("type");
        if (TextUtils.isEmpty(callType)) {
            return new C2SModuleError("type is missing.", C2SModuleError.Code.InvalidArg);
        }

        // The type string itself is passed to PromotionViewType.get to pick the view type. A null
        // lookup result returns InvalidArg before anything is shown.
        if ("news".equals(callType) || "notice".equals(callType) || "banner".equals(callType)) {
            Promotion.PromotionViewType promotionViewType = Promotion.PromotionViewType.get(callType);
            if (null == promotionViewType) {
                return new C2SModuleError("promotionViewType is null.", C2SModuleError.Code.InvalidArg);
            }

            boolean isForced = arg.getBoolean("forced");
            // The handler parameter is reassigned above, so it is not effectively final. It must
            // be copied into a final local before the anonymous listener can capture it.
            final C2SModuleCompletionHandler handlerForCompletion = handler;
            Promotion.showPromotion(promotionViewType, isForced, social.uid, new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType promotionViewResultType) {
                    if (result.isSuccess()) {
                        C2SModuleArgument callback = new C2SModuleArgument();
                        callback.put("type", callType);
                        // Only OPENED yields "open", and every other result type is reported as
                        // "close". The type echoes the caller's string, for example "banner".
                        callback.put("state", promotionViewResultType.equals(Promotion.PromotionViewResultType.OPENED) ? "open" : "close");
                        handlerForCompletion.onComplete(callback, null);
                    } else {
                        handlerForCompletion.onComplete(null, getHiveError(result));
                    }
                }
            });
        } else if ("customView".equals(callType) || "customBoard".equals(callType) || "spot".equals(callType) || "direct".equals(callType)) {
            // Needs a non-empty contentKey, the same as the Info custom branch. The key is passed
            // to showCustomContents along with the mapped custom type.
            String requestKey = arg.getString("contentKey");
            if (TextUtils.isEmpty(requestKey)) {
                return new C2SModuleError("no content key.", C2SModuleError.Code.InvalidArg);
            }

            Promotion.PromotionCustomType customType = null;
            switch (callType) {
                case "customView": customType = Promotion.PromotionCustomType.VIEW; break;
                case "customBoard": customType = Promotion.PromotionCustomType.BOARD; break;
                case "direct": customType = Promotion.PromotionCustomType.DIRECT; break;
                case "spot": customType = Promotion.PromotionCustomType.SPOT; break;
            }
            if (null == customType) {
                return new C2SModuleError("no view type.", C2SModuleError.Code.InvalidArg);
            } else {
                final C2SModuleCompletionHandler handlerForCompletion = handler;
                Promotion.showCustomContents(customType, requestKey, social.uid, new Promotion.PromotionViewListener() {
                    @Override
                    public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType promotionViewResultType) {
                        if (result.isSuccess()) {
                            C2SModuleArgument callback = new C2SModuleArgument();
                            callback.put("type", callType);
                            callback.put("state", promotionViewResultType.equals(Promotion.PromotionViewResultType.OPENED) ? "open" : "close");
                            handlerForCompletion.onComplete(callback, null);
                        } else {
                            handlerForCompletion.onComplete(null, getHiveError(result));
                        }
                    }
                });
            }
        } else if ("review".equals(callType)) {
            final C2SModuleCompletionHandler handlerForCompletion = handler;
            // The review branch needs no extra arguments beyond the uid. Its state is mapped the
            // same way, OPENED to "open" and anything else to "close".
            Promotion.showReview(social.uid, new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType promotionViewResultType) {
                    if (result.isSuccess()) {
                        C2SModuleArgument callback = new C2SModuleArgument();
                        callback.put("type", callType);
                        callback.put("state", promotionViewResultType.equals(Promotion.PromotionViewResultType.OPENED) ? "open" : "close");
                        handlerForCompletion.onComplete(callback, null);
                    } else {
                        handlerForCompletion.onComplete(null, getHiveError(result));
                    }
                }
            });
        } else if ("moreGames".equals(callType)) {
            final C2SModuleCompletionHandler handlerForCompletion = handler;
            // The moreGames type goes to showExit. Unlike the other branches, it has a third
            // state: NEED_TO_EXIT is reported as "exit".
            Promotion.showExit(social.uid, new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType promotionViewResultType) {
                    if (result.isSuccess()) {
                        C2SModuleArgument callback = new C2SModuleArgument();
                        callback.put("type", callType);
                        String state = null;
                        // Only the three listed result types set a state. Any other value leaves
                        // state null, and that null is what gets put in the callback.
                        switch (promotionViewResultType) {
                            case OPENED: state = "open"; break;
                            case CLOSED: state = "close"; break;
                            case NEED_TO_EXIT: state = "exit"; break;
                        }
                        callback.put("state", state);
                        handlerForCompletion.onComplete(callback, null);
                    } else {
                        handlerForCompletion.onComplete(null, getHiveError(result));
                    }
                }
            });
        } else if ("offerwall".equals(callType)) {
            final C2SModuleCompletionHandler handlerForCompletion = handler;
            // Offerwall display needs only the uid. It uses the same two-way open/close mapping as
            // news, notice and banner.
            Promotion.showOfferwall(social.uid, new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType promotionViewResultType) {
                    if (result.isSuccess()) {
                        C2SModuleArgument callback = new C2SModuleArgument();
                        callback.put("type", callType);
                        callback.put("state", promotionViewResultType.equals(Promotion.PromotionViewResultType.OPENED) ? "open" : "close");
                        handlerForCompletion.onComplete(callback, null);
                    } else {
                        handlerForCompletion.onComplete(null, getHiveError(result));
                    }
                }
            });
        } else {
            // An unrecognised type returns InvalidArg, and no request is made.
            return new C2SModuleError("no view type.", C2SModuleError.Code.InvalidArg);
        }
        // Reached right after a show request is sent. The handler runs later, from the library's
        // listener.
        return new C2SModuleError();
    }

    public static C2SModuleError SetAdditionalInfo(String json) {
        C2SModuleArgument arg = null;
        if(json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e){
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return SetAdditionalInfo(arg, null);
    }

    public static C2SModuleError SetAdditionalInfo(String json, C2SModuleCompletionHandler handler)
    {
        C2SModuleArgument arg = null;
        if(json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e){
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return SetAdditionalInfo(arg, handler);
    }

    public static C2SModuleError SetAdditionalInfo(C2SModuleArgument arg)
    {
        return SetAdditionalInfo(arg, null);
    }

    /**
     * Works synchronously and never calls a handler. A null arg becomes empty, so an absent or
     * empty additionalInfo returns InvalidArg.
     */
    public static C2SModuleError SetAdditionalInfo(C2SModuleArgument arg, C2SModuleCompletionHandler handler)
    {
        if (null == arg)
        {
            arg = new C2SModuleArgument();
        }

        String additionalInfo = arg.getString("additionalInfo");
        if(TextUtils.isEmpty(additionalInfo)){
            return new C2SModuleError("no addtionalInfo", C2SModuleError.Code.InvalidArg);
        }

        Promotion.setAdditionalInfo(additionalInfo);
        return new C2SModuleError();
    }

    /**
     * The companion report ({type: "companion", deeplink}) to the user acquisition server, whose
     * answer completes the handler.
     */
    public static C2SModuleError Acquisition(final C2SModuleArgument arg, final C2SModuleCompletionHandler handler) {
        // Sends the virtual id, the user id, the device id from ActiveUser, a null fourth argument
        // and the caller's own arg. weakActivity is read from this static method, so it is static
        // state of the base class. On the answer, the same arg is handed back to the handler. A
        // failed UAResult becomes FailOperation, with the result's string form as its message.
        UserAcquisition.getInstance(weakActivity.get()).requestUAType(social.vid, social.uid, ActiveUser.getDID(), null, arg, new UserAcquisitionInterface.OnRequestUATypeListener() {
            @Override
            public void onRequestUATypeListener(UAResult uaResult, UAData uaData) {
                handler.onComplete(arg, uaResult.isSuccess() ? null : new C2SModuleError(uaResult.toString(), C2SModuleError.Code.FailOperation));
            }
        });
        return new C2SModuleError();
    }

    /**
     * Converts a failed ResultAPI into a C2SModuleError whose message is the code's name. Several
     * codes share one module code: TIMEOUT and RESPONSE_FAIL both become FailOperation.
     * ResultAPI.UNKNOWN maps to Code.Unknown.
     */
    private static C2SModuleError getHiveError(ResultAPI result) {
        C2SModuleError error = null;

        switch (result.errorCode)
        {
            case ResultAPI.IN_PROGRESS:
                error = new C2SModuleError("IN_PROGRESS", C2SModuleError.Code.OperationPending);
                break;
            case ResultAPI.INVALID_PARAM:
                error = new C2SModuleError("INVALID_PARAM", C2SModuleError.Code.InvalidArg);
                break;
            case ResultAPI.NOT_SUPPORTED:
                error = new C2SModuleError("NOT_SUPPORTED", C2SModuleError.Code.NotSupported);
                break;
            case ResultAPI.CANCELED:
                error = new C2SModuleError("CANCELED", C2SModuleError.Code.CancelOperation);
                break;
            case ResultAPI.TIMEOUT:
                error = new C2SModuleError("TIMEOUT", C2SModuleError.Code.FailOperation);
                break;
            case ResultAPI.RESPONSE_FAIL:
                error = new C2SModuleError("RESPONSE_FAIL", C2SModuleError.Code.FailOperation);
                break;
            case ResultAPI.UNKNOWN:
                error = new C2SModuleError("UNKNOWN", C2SModuleError.Code.Unknown);
                break;
            // Any code not listed also gets the message "UNKNOWN", but with FailOperation rather
            // than Code.Unknown. This keeps it apart from the explicit UNKNOWN case.
            default:
                error = new C2SModuleError("UNKNOWN", C2SModuleError.Code.FailOperation);
                break;
        }

        return error;
    }

    /**
     * The lifecycle hooks are empty because this module keeps no per-activity state, except
     * onActivityResultInternal, which hands the share chooser's result to PlatformHelperImpl.
     */
    @Override
    public void onStartInternal() { }

    @Override
    public void onRestartInternal() { }

    @Override
    public void onResumeInternal() { }

    @Override
    public void onPauseInternal() { }

    @Override
    public void onStopInternal() { }

    @Override
    public void onDestroyInternal() { }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) { }

    @Override
    public void onActivityResultInternal( int requestCode, int resultCode, Intent data ) {
        // Passes the request code, result code and data unchanged, along with whatever activity
        // weakActivity currently holds.
        PlatformHelperImpl.getInstance().onActivityResult(weakActivity.get(), requestCode, resultCode, data);
    }

    @Override
    public void onNewIntentInternal(Intent intent) { }

    /**
     * Permission results are received here and ignored, like the empty lifecycle hooks above.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) { }
}
