/*
 * Routes engagement events to the module call that handles each one, one event at a time. Each
 * event is JSON text whose first "events" entry holds a host, a path and a query.
 * FnModuleEngagementCB runs an event at once when isReadyEngagement() holds and queues it
 * otherwise. A "hive" host event sets the shared isProcess flag, reports EngagementStart, and is
 * sent by path prefix to a process method. When that method completes, a result keyed by the
 * path's mapped C2SModuleApi is reported, the flag is cleared and the next queued event is
 * replayed. A "game" host event is passed straight to the delegate as EngagementGameScheme and
 * never sets the flag.
 */
package com.daldavel.module.engagement;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleEngagement;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleHivePromotion;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.activeuser.ActiveUserData;
import com.daldavel.module.hivepromotion.impl.PromotionImpl;
import com.daldavel.module.manager.ModuleEngagement;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class C2SModuleEngagementManager extends C2SModule {

    // 등록된 프로세서 타입.
    enum TargetModuleType {
        /**
         * getTargetApiFromString only ever yields Auth, Social, Offerwall, Mercury, Game or
         * Unknown. Every other constant, like Unknown, falls to the default branch of
         * getFunctionSelectorFromApi and ends with an unknown API error.
         */
        TargetModuleTypeNone,
        TargetModuleTypeActiveUser,
        TargetModuleTypePush,
        TargetModuleTypeInApp,
        TargetModuleTypeMercury,
        TargetModuleTypeOfferwall,
        TargetModuleTypeAuth,
        TargetModuleTypeSocial,
        TargetModuleTypeHiveIAP,
        TargetModuleTypeAdultAuthorization,
        TargetModuleTypeGame,
        TargetModuleTypeUnknown,
    }

    // Hive Engagement class -> C2SModuleEngagement class 전달에 필요한 콜백 인터페이스.
    public interface OnProcessEngagement {
        /**
         * onProcessEngagement only drains the queue. The other two take the name of the module the
         * event came from and the raw event JSON text, and either run it or queue it.
         */
        public void onProcessEngagement();
        public void onProcessHiveEngagement(String from, String event);
        public void onProcessGameEngagement(String from, String event);
    }

    // engagement args queue.
    private Queue engagementQueue;
    /**
     * Static, so it is shared by every instance. It is set from startEngagementProcess until
     * endEngagementProcess, and only "hive" host events set it. While it is set, both callbacks
     * queue new events instead of running them. engagementQueue holds those events as
     * EngagementData in arrival order.
     */
    private static boolean isProcess = false;

    /**
     * Maps an exact event path to the API under which its end result is reported. A path missing
     * from the map is reported as EngagementEnd.
     */
    Map<String, C2SModuleApi> C2SModuleApiMatchEngagementApi;

    /**
     * Registers this manager's callback as the engagement listener, then clears the static busy
     * flag, so building a new manager drops any busy mark left from earlier.
     */
    public C2SModuleEngagementManager() {
        C2SModuleEngagement.setHiveEngagementListener(new FnModuleEngagementCB());
        this.engagementQueue = new LinkedList();
        isProcess = false;

        C2SModuleApiMatchEngagementApi = new HashMap<String, C2SModuleApi>();

        C2SModuleApiMatchEngagementApi.put("/authlogin", C2SModuleApi.SnsLogin);

        C2SModuleApiMatchEngagementApi.put("/socialcafe", C2SModuleApi.SnsShow);
        C2SModuleApiMatchEngagementApi.put("/socialinquery", C2SModuleApi.SnsShow);
        C2SModuleApiMatchEngagementApi.put("/socialmessage", C2SModuleApi.SnsMessage);
        C2SModuleApiMatchEngagementApi.put("/socialinvitation", C2SModuleApi.SnsMessage);
        // The choice is made once, when the manager is built; a later change to hivePromotion does
        // not change these entries. "/promotion/companion" is only mapped when hivePromotion is
        // null, so with it set that path's result is reported as EngagementEnd.
        if(C2SModuleEngagementManager.hivePromotion != null) {
            C2SModuleApiMatchEngagementApi.put("/promotionshow", C2SModuleApi.HivePromotionShow);
            C2SModuleApiMatchEngagementApi.put("/offerwallshow", C2SModuleApi.HivePromotionShow);
        } else {
            C2SModuleApiMatchEngagementApi.put("/promotionshow", C2SModuleApi.PromotionShow);
            C2SModuleApiMatchEngagementApi.put("/offerwallshow", C2SModuleApi.PromotionShow);
            C2SModuleApiMatchEngagementApi.put("/promotion/companion", C2SModuleApi.PromotionCompanion);
        }
        C2SModuleApiMatchEngagementApi.put("/promotioncoupon", C2SModuleApi.EngagementConsumeCoupon);
    }

    /**
     * An inner class, so each instance, including the ones doNextEngagementProcess creates for
     * replays, works on this manager's queue and handlers.
     */
    public class FnModuleEngagementCB implements OnProcessEngagement {

        @Override
        public void onProcessEngagement(){
            doNextEngagementProcess();
        }

        @Override
        public void onProcessHiveEngagement(String from, String event) {
            C2SModuleEngagement.LogD ("[C2SModuleEngagementManager] onProcessHiveEngagement isReadyEngagement() : " + C2SModuleEngagementManager.isReadyEngagement());
            if (C2SModuleEngagementManager.isReadyEngagement()) {
                try {
                    // Expects {"events":[{"event":{"path":...,"query":{...}}}]} and reads only the
                    // first entry. Any missing key or malformed text throws JSONException and goes
                    // to the catch below.
                    JSONObject jsonObj = new JSONObject(event)
                            .getJSONArray("events")
                            .getJSONObject(0)
                            .getJSONObject("event");

                    final String api = jsonObj.getString("path");
                    // JSONObject.get throws when "query" is absent, so an event with no query ends
                    // through the catch as invalid JSON. A query that is present but not an
                    // object, such as a string, leaves params null.
                    Object jsonParams = jsonObj.get("query");
                    String params = null;
                    if (jsonParams != null && jsonParams instanceof JSONObject) {
                        params = jsonParams.toString();
                    }
                    final TargetModuleType apiType = getTargetApiFromString(api);
                    final C2SModuleArgument paramDic = urlParameters(params);

                    // Runs before dispatch so EngagementStart is reported first, and so that
                    // isProcess is set and any event arriving meanwhile is queued.
                    startEngagementProcess(api, paramDic);

                    C2SModuleEngagement.LogD ("[C2SModuleEngagementManager] onProcessHiveEngagement from : " + from);
                    if (from != null && from.equals(ModuleEngagement.MODULE_NAME.MERCURY.getValue())) {
                        // Mercury 에서 호출된 경우 먼저 Mercury 를 닫아 준다.
                        PromotionImpl.getInstance().closeAllDialog();
                    }

                    // The handler may be called synchronously by the process method or later from
                    // the main thread. Either way the event ends once, through
                    // endEngagementProcess.
                    callProcessorFunction(apiType, api, paramDic, new C2SModuleCompletionHandler(){
                        public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                            // A shown view's event ends when the view closes, not when it opens.
                            if (arg != null && "open".equals(arg.getString("state"))) return;
                            endEngagementProcess(api, paramDic, arg, error);
                        }
                    });
                }
                catch (JSONException e) {
                    // The parse fails before startEngagementProcess, so isProcess is untouched.
                    // The failure is reported as EngagementEnd and the next queued event is tried.
                    e.printStackTrace();
                    C2SModuleError error = new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_JSON_FORMAT.toString(), C2SModuleError.Code.InvalidJsonFormat);
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.EngagementEnd, null, error);
                    doNextEngagementProcess();
                }
            } else {
                pushEngagementDataQueue(from, event);
            }
        }

        @Override
        public void onProcessGameEngagement(String from, String event) {
            C2SModuleEngagement.LogD("[C2SModuleEngagementManager] onProcessGameEngagement isReadyEngagement() : " + C2SModuleEngagementManager.isReadyEngagement());
            if (C2SModuleEngagementManager.isReadyEngagement()) {
                C2SModuleArgument gameSchemeDic = new C2SModuleArgument();
                try {
                    JSONObject jsonObj = new JSONObject(event)
                            .getJSONArray("events")
                            .getJSONObject(0)
                            .getJSONObject("event");
                    // The whole first "event" object is passed on to the game as the scheme
                    // argument, not just its path and query.
                    gameSchemeDic = new C2SModuleArgument(jsonObj);
                    C2SModuleEngagementManager.delegate.C2SModuleResult(C2SModuleApi.EngagementGameScheme, gameSchemeDic, null);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    C2SModuleError error = new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_JSON_FORMAT.toString(), C2SModuleError.Code.InvalidJsonFormat);
                    C2SModuleEngagementManager.delegate.C2SModuleResult(C2SModuleApi.EngagementGameScheme, gameSchemeDic, error);
                }
                // Runs on success and failure alike. Game events never set isProcess, so each one
                // finishes here and the queue keeps draining.
                doNextEngagementProcess();

            } else {
                pushEngagementDataQueue(from, event);
            }
        }
    }

    private void callProcessorFunction(TargetModuleType target, final String api, final C2SModuleArgument param, C2SModuleCompletionHandler completionHandler){
        C2SModuleEngagement.LogD("[C2SModuleEngagementManager] callProcessorFunction");
        // getFunctionSelectorFromApi dispatches the call; its returned value is not used here.
        getFunctionSelectorFromApi(target, api, param, completionHandler);
    }

    private String getFunctionSelectorFromApi(TargetModuleType target, String api, C2SModuleArgument param, C2SModuleCompletionHandler completionHandler ) {
        C2SModuleEngagement.LogD("[C2SModuleEngagementManager] getFunctionSelectorFromApi");
        String result = null;
        // Auth and Social paths share processSocial. Every other target, including Unknown, goes
        // to processUnknown, which fails at once.
        switch (target) {
            case TargetModuleTypeMercury:
                processMercury(api, param, completionHandler);
                break;
            case TargetModuleTypeOfferwall:
                processOfferwall(api, param, completionHandler);
                break;
            case TargetModuleTypeAuth:
            case TargetModuleTypeSocial:
                processSocial(api, param, completionHandler);
                break;
            case TargetModuleTypeGame:
                processGame(api, param, completionHandler);
                break;
            default:
                processUnknown(api, param, completionHandler);
                break;
        }
        return result;
    }

    /**
     * Handles paths starting "/promotionshow", "/promotioncoupon" and "/promotion/companion". The
     * first match wins, checked in that order. Each valid case is posted to the main thread 500 ms
     * later, so it runs after the closeAllDialog call that the caller makes before dispatching. A
     * null param fails at once with a wrong parameter error.
     */
    private void processMercury(String api, final C2SModuleArgument param, final C2SModuleCompletionHandler completionHandler) {
        C2SModuleEngagement.LogD("[C2SModuleEngagementManager] processMercury");
        if(api.startsWith("/promotionshow")) {
            if(param != null) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(C2SModuleEngagementManager.hivePromotion != null) {
                            C2SModuleArgument arg = new C2SModuleArgument();
                            String keyStr = param.getString("type");
                            int contentKey = 0;
                            if (!TextUtils.isEmpty(keyStr)) {
                                // An empty or missing "type" leaves the key at 0; a value that is
                                // not a whole number ends the event with a wrong parameter error.
                                try {
                                    contentKey = new Integer(param.getString("type"));
                                } catch (NumberFormatException e) {
                                    completionHandler.onComplete(null, new C2SModuleError("[C2SModuleEngagementManager] wrong parameter", C2SModuleError.Code.FailOperation));
                                    return;
                                }
                            }
                            String viewType = "customView";
                            // For example, "type" of "150000" shows customBoard with contentKey
                            // "150000". "350000" or "42" shows customView. An empty or missing
                            // type shows customView with contentKey "0".
                            if(contentKey >= 100000 && contentKey < 300000) {
                                // 게시판
                                viewType = "customBoard";
                            } else if (contentKey >= 300000 && contentKey < 500000) {
                                viewType = "customView";
                            }
                            arg.put("type", viewType);
                            arg.put("contentKey", String.valueOf(contentKey));

                            // Copies a non-null result into a new argument before passing it on. A
                            // null result stays null.
                            C2SModuleHivePromotion.Show(arg, new C2SModuleCompletionHandler(){
                                @Override
                                public void onComplete(C2SModuleArgument arg, C2SModuleError e) {
                                    C2SModuleArgument resultDic = null;
                                    if (arg != null) {
                                        resultDic = new C2SModuleArgument(arg);
                                    }
                                    C2SModuleEngagement.LogD("[C2SModuleEngagementManager] processMercury customWebview onComplete");
                                    completionHandler.onComplete(resultDic, e);
                                }
                            });
                        } else {
                            // Used when no hivePromotion is set. The query's "type" becomes the
                            // numeric viewId of a customWebview.
                            C2SModuleArgument arg = new C2SModuleArgument();
                            arg.put("type", "customWebview");
                            // Without a promotion module for the newer path, "type" is taken as
                            // the view id as it stands, with no range check; a missing or
                            // non-numeric one ends the event with a wrong parameter error.
                            try {
                                arg.put("viewId", new Integer(param.getString("type")).intValue());
                            } catch (NumberFormatException e) {
                                completionHandler.onComplete(null, new C2SModuleError("[C2SModuleEngagementManager] wrong parameter", C2SModuleError.Code.FailOperation));
                                return;
                            }
                            C2SModuleEngagement.LogD("[C2SModuleEngagementManager] processMercury customWebview show");
                            C2SModuleError error = C2SModuleHivePromotion.Show(arg, new C2SModuleCompletionHandler(){
                                @Override
                                public void onComplete (C2SModuleArgument arg, C2SModuleError e) {
                                    C2SModuleArgument resultDic = null;
                                    if (arg != null) {
                                        resultDic = new C2SModuleArgument(arg);
                                    }
                                    C2SModuleEngagement.LogD("[C2SModuleEngagementManager] processMercury customWebview onComplete");
                                    completionHandler.onComplete(resultDic, e);
                                }
                            });
                            // An error returned at once means the handler will not be called.
                            if (error.getCodeToInteger() != 0) {
                                completionHandler.onComplete(null, error);
                            }
                        }
                    }
                }, 500);

            } else {
                completionHandler.onComplete(null, new C2SModuleError("[C2SModuleEngagementManager] wrong parameter", C2SModuleError.Code.FailOperation));
            }
        } else if(api.startsWith("/promotioncoupon")) {
            if(param != null) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        C2SModuleEngagement.LogD("[C2SModuleEngagementManager] processMercury consumeCoupon");
                        C2SModuleArgument arg = new C2SModuleArgument();
                        // The query key is lowercase "couponid", while the request key is
                        // "couponId".
                        arg.put("couponId", param.getString("couponid"));
                        // The language field is filled from the active user's country entry, and
                        // additionalInfo carries the server id as JSON text such as
                        // {"server":...}.
                        arg.put("language", ActiveUserData.get(ActiveUserData.DATA_INDEX.COUNTRY));
                        JSONObject jsonObj = new JSONObject();
                        try {
                            jsonObj.put("server", ActiveUserData.get(ActiveUserData.DATA_INDEX.SERVER_ID));
                            arg.put("additionalInfo", jsonObj.toString());
                            C2SModuleError couponError = C2SModuleEngagement.ConsumeCoupon(arg, new C2SModuleCompletionHandler(){
                                @Override
                                public void onComplete(C2SModuleArgument arg ,C2SModuleError error) {
                                    C2SModuleEngagement.LogD("[C2SModuleEngagementManager] processMercury consumeCoupon onComplete");
                                    completionHandler.onComplete(arg, error);
                                }
                            });
                            // A missing coupon id is refused at once, without calling the handler.
                            if (couponError.getCodeToInteger() != 0) {
                                completionHandler.onComplete(null, couponError);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
            } else {
                completionHandler.onComplete(null, new C2SModuleError("[C2SModuleEngagementManager] wrong parameter", C2SModuleError.Code.FailOperation));
            }
        } else if(api.startsWith("/promotion/companion")) {
            if(param != null) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        C2SModuleArgument arg = new C2SModuleArgument();
                        // Builds the deeplink as JSON text holding the query's "tid" and "cid"
                        // values. It is sent with type "companion" to Acquisition.
                        JSONObject jsonDeeplink = new JSONObject();

                        try {
                            if(param != null) {
                                C2SModuleEngagement.LogD("deeplink data tid : " + param.get("tid") + ", cid : " + param.get("cid"));
                                jsonDeeplink.put("tid", param.get("tid"));
                                jsonDeeplink.put("cid", param.get("cid"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String deeplink = jsonDeeplink.toString();
                        arg.put("type", "companion");
                        arg.put("deeplink", deeplink);
                        C2SModuleHivePromotion.Acquisition(arg, new C2SModuleCompletionHandler(){
                            @Override
                            public void onComplete (C2SModuleArgument arg, C2SModuleError e) {
                                C2SModuleArgument resultDic = null;
                                if (arg != null) {
                                    resultDic = new C2SModuleArgument(arg);
                                }
                                C2SModuleEngagement.LogD("[C2SModuleEngagementManager] processMercury companion deeplink onComplete");
                                completionHandler.onComplete(resultDic, e);
                            }
                        });
                    }
                }, 500);

            } else {
                completionHandler.onComplete(null, new C2SModuleError("[C2SModuleEngagementManager] wrong parameter(companion)", C2SModuleError.Code.FailOperation));
            }
        } else {
            // Any other Mercury path, for example "/promotionbanner", ends with the unknown API
            // error and the original parameters.
            completionHandler.onComplete(param, getUnknownApiError());
        }
    }

    /**
     * Asks for the "offerwall" view type, copying a non-null result before handing it to the
     * completion handler.
     */
    private void processOfferwall(String api, C2SModuleArgument param, final C2SModuleCompletionHandler completionHandler) {
        C2SModuleEngagement.LogD("[C2SModuleEngagementManager] processOfferwall");
        // Only the offerwall show path is handled; other offerwall paths end with an unknown API
        // error.
        if (api.startsWith("/offerwallshow")) {
            if(C2SModuleEngagementManager.hivePromotion != null) {
                C2SModuleArgument arg = new C2SModuleArgument();
                arg.put("type", "offerwall");
                C2SModuleHivePromotion.Show(arg, new C2SModuleCompletionHandler(){

                    @Override
                    public void onComplete(C2SModuleArgument arg, C2SModuleError e) {
                        C2SModuleArgument resultDic = null;
                        if (arg != null) {
                            resultDic = new C2SModuleArgument(arg);
                        }
                        completionHandler.onComplete(resultDic, e);
                    }
                });
            } else {
                C2SModuleArgument arg = new C2SModuleArgument();
                arg.put("type", "offerwall");
                C2SModuleHivePromotion.Show(arg, new C2SModuleCompletionHandler(){

                    @Override
                    public void onComplete(C2SModuleArgument arg, C2SModuleError e) {
                        C2SModuleArgument resultDic = null;
                        if (arg != null) {
                            resultDic = new C2SModuleArgument(arg);
                        }
                        completionHandler.onComplete(resultDic, e);
                    }
                });
            }
        } else {
            completionHandler.onComplete(param, getUnknownApiError());
        }
    }

    /**
     * Each path becomes one SNS call that reports through completionHandler. An error code other
     * than 0 returned at once is passed to the handler here, together with the original
     * parameters.
     */
    private void processSocial(String api, C2SModuleArgument param, C2SModuleCompletionHandler completionHandler) {
        C2SModuleEngagement.LogD("[C2SModuleEngagementManager] processSocial");
        C2SModuleError error = null;

        if (api.startsWith("/authlogin")) {
            // Login takes no argument, so any query values are not used.
            error = C2SModuleSns.Login((C2SModuleArgument)null, completionHandler);
        } else if (api.startsWith("/socialcafe")) {
            C2SModuleArgument arg = new C2SModuleArgument();
            arg.put("type", "cafe");
            error = C2SModuleSns.Show(arg, completionHandler);
        } else if (api.startsWith("/socialinquery")) {
            C2SModuleArgument arg = new C2SModuleArgument();
            arg.put("type", "inquiry");
            error = C2SModuleSns.Show(arg, completionHandler);
        } else if (param == null && (api.startsWith("/socialmessage") || api.startsWith("/socialinvitation"))) {
            // The message and invitation paths read from param, so they need a query object in
            // the event.
            error = new C2SModuleError("[C2SModuleEngagementManager] wrong parameter", C2SModuleError.Code.FailOperation);
        } else if (api.startsWith("/socialmessage")) {
            C2SModuleArgument arg = new C2SModuleArgument();
            // Sent as a plain message: no image, with push, and "invite" false. "text" is passed
            // on as it is.
            arg.put("uid", param.getString("uid"));
            arg.put("message", param.getString("text"));
            arg.put("imageURL", null);
            arg.put("usePush", true);
            arg.put("invite", false);
            error = C2SModuleSns.Message(arg, completionHandler);
        } else if (api.startsWith("/socialinvitation")) {
            C2SModuleArgument arg = new C2SModuleArgument();

            arg.put("uid", param.getString("uid"));
            // Unlike a plain message, an empty or missing "text" is sent as "" rather than passed
            // through.
            arg.put("message", TextUtils.isEmpty(param.getString("text")) ? "" : param.getString("text"));
            arg.put("imageURL", null);
            arg.put("usePush", true);
            arg.put("invite", true);
            error = C2SModuleSns.Message(arg, completionHandler);
        } else {
            error = getUnknownApiError();
        }
        if (error != null && error.getCodeToInteger() != 0 ) {
            completionHandler.onComplete(param, error);
        }
    }

    /**
     * Returns the parameters unchanged with the unknown API error. endEngagementProcess then
     * reports them under the mapped API, or EngagementEnd.
     */
    private void processUnknown(String api, C2SModuleArgument param, C2SModuleCompletionHandler completionHandler) {
        C2SModuleEngagement.LogD("[C2SModuleEngagementManager] processUnknown");
        completionHandler.onComplete(param, getUnknownApiError());
    }

    /**
     * A "/game..." path that arrives with the "hive" host completes at once without error. Since
     * no "/game" path is mapped, its result is reported as EngagementEnd.
     */
    private void processGame(String api, C2SModuleArgument param, C2SModuleCompletionHandler completionHandler) {
        C2SModuleEngagement.LogD("[C2SModuleEngagementManager] processGame");
        completionHandler.onComplete(param, null);
    }

    private C2SModuleError getUnknownApiError() {
        return new C2SModuleError("[C2SModuleEngagementManager] Unknown Interwork api", C2SModuleError.Code.FailOperation);
    }

    /**
     * Holds one deferred event: the source module name and the raw event JSON text, kept so the
     * event can be parsed again on replay.
     */
    class EngagementData {
        String from;
        String event;
    }
    private void pushEngagementDataQueue(EngagementData engagementData) {
        this.engagementQueue.add(engagementData);
    }

    private void pushEngagementDataQueue(String from, String event) {
        C2SModuleEngagement.LogD("[C2SModuleEngagementManager] pushEngagementDataQueue from : " + from + " event : " + event);
        EngagementData engagementData = new EngagementData();
        engagementData.from = from;
        engagementData.event = event;
        pushEngagementDataQueue (engagementData);
    }

    /**
     * Takes the oldest queued event first, or returns null when the queue is empty.
     */
    private EngagementData popEngagementDataQueue() {
        return (!this.engagementQueue.isEmpty()) ? (EngagementData) this.engagementQueue.poll() : null;
    }

    /**
     * True only when no "hive" event is running and a user is logged in. Either condition failing
     * makes incoming events wait in the queue.
     */
    public static boolean isReadyEngagement() {
        return (!isProcess && ModuleEngagement.getIsLoggedIn()) ? true : false;
    }

    public static boolean isInProgress() {
        return isProcess;
    }

    /**
     * With param null and api "/authlogin", the start result is
     * {"engagementArg":{"type":"/authlogin","params":{}}}.
     */
    private void startEngagementProcess(String api, C2SModuleArgument paramDic) {
        C2SModuleEngagement.LogD("[C2SModuleEngagementManager] startEngagementProcess");
        isProcess = true;

        C2SModuleArgument result = new C2SModuleArgument();
        result = attachResultToEngagementParamDictionary(result, getEngagementResultArg(api, paramDic));

        C2SModule.delegate.C2SModuleResult(C2SModuleApi.EngagementStart, result, null);
    }

    private void endEngagementProcess(String api, C2SModuleArgument paramDic, C2SModuleArgument resultArg, C2SModuleError resultError) {
        C2SModuleEngagement.LogD("[C2SModuleEngagementManager] endEngagementProcess");
        // The lookup uses the exact path. For example, "/socialcafe" is reported as SnsShow, while
        // "/game" is reported as EngagementEnd.
        C2SModuleApi resultApi = getC2SModuleApiMatchingFromEngagementApi(api);

        C2SModuleArgument result = attachResultToEngagementParamDictionary(resultArg, getEngagementResultArg(api, paramDic));

        C2SModule.delegate.C2SModuleResult(resultApi, result, resultError);

        // Must be cleared before draining. A replayed event that still found isProcess set would
        // only be pushed back onto the queue, and no later event would run from here.
        isProcess = false;
        doNextEngagementProcess();
    }

    /**
     * Replays at most one queued event per call; any more run when that one finishes. A replayed
     * "hive" event that finds no user logged in goes back to the tail of the queue, and draining
     * stops until this is called again.
     */
    public void doNextEngagementProcess() {
        C2SModuleEngagement.LogD("[C2SModuleEngagementManager] doNextEngagementProcess");
        EngagementData engagementData = popEngagementDataQueue();
        if(engagementData != null){
            try {
                // The stored event is parsed again only to read its host, which decides whether it
                // is replayed as a platform event or a game event; any other host ends with an
                // error, and the next queued event runs.
                String host = new JSONObject(engagementData.event)
                        .getJSONArray("events")
                        .getJSONObject(0)
                        .getJSONObject("event")
                        .getString("host");
                if (TextUtils.equals(host, "hive")) {
                    new FnModuleEngagementCB().onProcessHiveEngagement(engagementData.from, engagementData.event);
                } else if (TextUtils.equals(host, "game")) {
                    new FnModuleEngagementCB().onProcessGameEngagement(engagementData.from, engagementData.event);
                } else {
                    C2SModuleError error = new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_JSON_FORMAT.toString(), C2SModuleError.Code.InvalidJsonFormat);
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.EngagementEnd, null, error);
                    doNextEngagementProcess();
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                C2SModuleError error = new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_JSON_FORMAT.toString(), C2SModuleError.Code.InvalidJsonFormat);
                C2SModule.delegate.C2SModuleResult(C2SModuleApi.EngagementEnd, null, error);
                doNextEngagementProcess();
            }
        }
    }

    private C2SModuleApi getC2SModuleApiMatchingFromEngagementApi(String api) {
        C2SModuleEngagement.LogD("[C2SModuleEngagementManager] getC2SModuleApiMatchingFromEngagementApi");
        C2SModuleApi C2SApi = C2SModuleApiMatchEngagementApi.get(api);
        if (C2SApi == null) {
            C2SApi = C2SModuleApi.EngagementEnd;
        }
        return C2SApi;
    }

    /**
     * Builds a new argument from resultDic and adds the event's own description under
     * "engagementArg". A null for either input becomes an empty argument.
     */
    private C2SModuleArgument attachResultToEngagementParamDictionary
            (C2SModuleArgument resultDic, C2SModuleArgument engagementParam) {
        C2SModuleEngagement.LogD("[C2SModuleEngagementManager] attachResultToEngagementParamDictionary");
        engagementParam = (engagementParam == null ? new C2SModuleArgument() : engagementParam);
        resultDic = (resultDic == null ? new C2SModuleArgument() : resultDic);

        C2SModuleArgument result = new C2SModuleArgument(resultDic);
        result.put("engagementArg", engagementParam);

        return result;
    }

    /**
     * The map form of the same merge. It copies resultDic into a new HashMap, so the caller's map
     * is not changed, then adds interworkParam under "interworkArg".
     */
    private Map<String, Map<String, String > > attachResultToEngagementParamDictionary
            (Map<String, Map <String ,String> > resultDic, Map<String, String> interworkParam) {
        interworkParam = (interworkParam == null ? new HashMap<String, String>() : interworkParam);
        resultDic = (resultDic == null ? new HashMap<String, Map <String,String>>() : resultDic);

        Map< String, Map<String, String> > result = new HashMap<String, Map <String,String>>(resultDic);
        result.put("interworkArg", interworkParam);

        return result;
    }

    /**
     * Every prefix is tested, and the last match would win, but no prefix starts another, so at
     * most one matches. For example, "/promotioncoupon" gives Mercury, "/offerwallshow" gives
     * Offerwall, and "/event" gives Unknown.
     */
    private TargetModuleType getTargetApiFromString(String api){
        TargetModuleType result = TargetModuleType.TargetModuleTypeUnknown;

        String[] prefixString = {"/auth",
                "/social",
                "/offerwall",
                "/promotion",
                "/game"
        };
        TargetModuleType[] typeArrayMatchPrefixString = {TargetModuleType.TargetModuleTypeAuth,
                TargetModuleType.TargetModuleTypeSocial,
                TargetModuleType.TargetModuleTypeOfferwall,
                TargetModuleType.TargetModuleTypeMercury,
                TargetModuleType.TargetModuleTypeGame
        };

        for ( int i = 0; i < prefixString.length ; i++ ) {
            if ( api.startsWith(prefixString[i]) ) {
                result = typeArrayMatchPrefixString[i];
            }
        }
        return result;
    }

    /**
     * Removes one leading slash only: "/authlogin" becomes "authlogin", "//x" becomes "/x", and
     * "x" stays "x".
     */
    private String removeSlashApi(String api) {
        String prefixToRemove = "/";

        String removeSlashApi = api;
        if (api.startsWith(prefixToRemove)) {
            removeSlashApi = api.substring(prefixToRemove.length());
        }
        return removeSlashApi;
    }

    /**
     * Describes the event as {"type": api, "params": ...}, where params is built from param, or
     * empty when param is null. The path keeps its leading slash.
     */
    private C2SModuleArgument getEngagementResultArg(String api, C2SModuleArgument param) {
        C2SModuleEngagement.LogD ("[C2SModuleEngagementManager] getEngagementResultArg api : " + api);

        C2SModuleArgument resultDic = null;
        C2SModuleArgument paramsDic = null;

        if (param != null) {
            paramsDic = new C2SModuleArgument(param);
        } else {
            paramsDic = new C2SModuleArgument();
        }

        resultDic = new C2SModuleArgument();
        resultDic.put("type", api);
        resultDic.put("params", paramsDic);

        return resultDic;
    }

    /**
     * Copies param into a new HashMap, so the caller's map is not changed, then sets "type" to the
     * path without its leading slash.
     */
    private Map<String, String> getInterworkResultArg(String api, Map<String, String> param) {
        C2SModuleEngagement.LogD ("[C2SModuleEngagementManager] getInterworkResultArg api : " + api);

        Map<String, String> resultDic = null;

        if( param != null ) {
            resultDic = new HashMap<String, String>(param);
        } else {
            resultDic = new HashMap<String, String>();
        }

        resultDic.put("type", removeSlashApi(api));

        return resultDic;
    }

    /**
     * Parses JSON object text, not a URL query. null or "" returns null, and text that fails to
     * parse also returns null after printing the trace.
     */
    private C2SModuleArgument urlParameters(String urlQuery) {
        if(  urlQuery != null && !urlQuery.equals("") ) {
            C2SModuleArgument paramInfo = null;
            try {      // Json 데이터를 만든다!
                paramInfo = new C2SModuleArgument( new JSONObject(urlQuery) );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return paramInfo;
        }
        return null;
    }


    /**
     * Every lifecycle callback is empty, so the manager's queue and flag are unaffected by
     * activity state.
     */
    @Override
    public void onResumeInternal() {}

    @Override
    public void onPauseInternal() {}

    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent results) {}

    @Override
    public void onStartInternal(){}

    @Override
    public void onStopInternal(){}

    @Override
    public void onRestartInternal(){}

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus){}

    @Override
    public void onNewIntentInternal(Intent intent){}

    @Override
    public void onDestroyInternal(){}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {}
}
