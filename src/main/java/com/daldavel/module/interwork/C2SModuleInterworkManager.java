/*
 * Routes interwork URLs from other modules to Mercury promotion views, the offerwall, SNS calls or
 * a game pass-through, and runs them one at a time. The registered callback parses each URL into a
 * path and parameters, picks a handler by the path prefix, and wraps the run between a start
 * notice and a result notice sent to the shared delegate. A static busy flag gates entry, and a
 * request that arrives while it is set goes into a FIFO queue. When a run ends, the flag is
 * cleared and the next queued request is replayed through the same callback.
 */
package com.daldavel.module.interwork;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModulePromotion;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.manager.ModuleInterwork;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class C2SModuleInterworkManager extends C2SModule {
    // set while an interwork request is running; further requests are queued
    private static boolean isProcess;
    /**
     * Maps an exact path to the API reported with the result; a path not in the map is reported as
     * InterworkDelegate.
     */
    Map<String, C2SModuleApi> C2SModuleApiMatchInterworkApi;
    /**
     * Raw FIFO queue of InterworkData; entries are added at the tail and polled from the head.
     */
    private Queue interworkQueue;

    public C2SModuleInterworkManager() {
        // Registers a new callback with ModuleInterwork and resets the shared busy flag, so any
        // run still marked active is forgotten.
        ModuleInterwork.setHiveInterworkListener(new FnModuleInterworkCB());

        interworkQueue = new LinkedList();
        isProcess = false;

        C2SModuleApiMatchInterworkApi = new HashMap<String, C2SModuleApi>();
        C2SModuleApiMatchInterworkApi.put("/social_login", C2SModuleApi.SnsLogin);
        C2SModuleApiMatchInterworkApi.put("/social_cafe", C2SModuleApi.SnsShow);
        // Both cafe and inquiry paths report their result as SnsShow, and message and invitation
        // both report as SnsMessage.
        C2SModuleApiMatchInterworkApi.put("/social_inquery", C2SModuleApi.SnsShow);
        C2SModuleApiMatchInterworkApi.put("/social_message", C2SModuleApi.SnsMessage);
        C2SModuleApiMatchInterworkApi.put("/social_invitation", C2SModuleApi.SnsMessage);
        C2SModuleApiMatchInterworkApi.put("/mercury_show", C2SModuleApi.PromotionShow);
    }

    /**
     * This manager reacts to none of the lifecycle or result hooks below; all of them are empty.
     */
    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

    @Override
    public void onStartInternal() {
    }

    @Override
    public void onStopInternal() {

    }

    @Override
    public void onResumeInternal() {

    }

    @Override
    public void onPauseInternal() {

    }

    @Override
    public void onRestartInternal() {
    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {

    }

    @Override
    public void onNewIntentInternal(Intent intent) {

    }

    @Override
    public void onDestroyInternal() {
    }

    /**
     * Entry point for each request, whether it comes from another module or is replayed from the
     * queue.
     */
    public class FnModuleInterworkCB implements ModuleInterwork.OnProcessHiveInterwork {
        @Override
        public void onProcessHiveInterwork(ModuleInterwork.MODULE_NAME from, String urlScheme) {
            // If a run is active, the whole URL is queued and replayed later with its original
            // source.
            if (C2SModuleInterworkManager.isReadyInterwork() == true) {
                Uri uri = Uri.parse(urlScheme);
                final String api = uri.getPath();
                String params = uri.getQuery();
                TargetModuleType apiType = GetTargetApiFromString(api);
                C2SModuleArgument paramDic = urlParameters(params);

                // Sets the busy flag and sends InterworkStart before any handler runs, so the
                // delegate sees the start before the result.
                StartInterworkProcess(api, paramDic);
                if (from == ModuleInterwork.MODULE_NAME.MERCURY) {
                    // When the request came from Mercury, its open dialogs are closed before the
                    // target is dispatched.
                    C2SModuleInterworkManager.promotion.libMercury.closeAllDialog();
                }
                callProcessorFunction(apiType, api, paramDic, new C2SModuleCompletionHandler() {
                    @Override
                    public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                        // Every handler must call this handler once; otherwise the flag stays set
                        // and the queue never drains.
                        EndInterworkProcess(api, paramDic, arg, error);
                    }
                });
            } else {
                PushInterworkDataQueue(from, urlScheme);
            }
        }
    }

    private void callProcessorFunction(C2SModuleInterworkManager.TargetModuleType target, String api, C2SModuleArgument param, C2SModuleCompletionHandler completionHandler) {
        GetFunctionSelectorFromApi(target, api, param, completionHandler);
    }

    /**
     * Picks the handler from the prefix type; the default branch covers Unknown and every enum
     * value that GetTargetApiFromString never returns. The returned string is always null.
     */
    private String GetFunctionSelectorFromApi(C2SModuleInterworkManager.TargetModuleType target, String api, C2SModuleArgument param, C2SModuleCompletionHandler completionHandler) {
        String result = null;
        switch (target) {
            case TargetModuleTypeMercury:    ProcessMercury(api, param, completionHandler); break;
            case TargetModuleTypeOfferwall:  ProcessOfferwall(api, param, completionHandler); break;
            case TargetModuleTypeHive:       ProcessSocial(api, param, completionHandler); break;
            case TargetModuleTypeGame:       ProcessGame(api, param, completionHandler); break;
            default:                         ProcessUnknown(api, param, completionHandler); break;
        }
        return result;
    }

    private void ProcessMercury(String api, C2SModuleArgument param, final C2SModuleCompletionHandler completionHandler) {
       if (api.startsWith("/mercury_show")) {
           if (param != null) {
               // The view is shown 500 ms later on a Handler bound to the calling thread's Looper.
               new Handler().postDelayed(new Runnable() {  // add delay
                   public void run() {
                       C2SModuleArgument arg = new C2SModuleArgument();
                       arg.put("type", "customWebview");
                       try {
                           // The numeric view id comes from the "type" query parameter, so
                           // "type=12" gives viewId 12; a non-numeric value fails with "wrong
                           // parameter".
                           arg.put("viewId", new Integer(param.getString("type")).intValue());
                       } catch (NumberFormatException e) {
                           completionHandler.onComplete(null, new C2SModuleError("[C2SInterwork] wrong parameter", C2SModuleError.Code.FailOperation));
                           return;
                       }
                       C2SModulePromotion.Show(arg, new C2SModuleCompletionHandler() {
                           @Override
                           public void onComplete(C2SModuleArgument resultArg, C2SModuleError resultError) {
                               C2SModuleArgument resultDic = null;
                               if (resultArg != null) {
                                   // The promotion result is copied and "isInterworkStart" is
                                   // dropped from the copy before it goes back.
                                   resultDic = new C2SModuleArgument(resultArg);        //       copy
                                   resultDic.remove("isInterworkStart");
                               }
                               completionHandler.onComplete(resultDic, resultError);
                           }
                       });
                   }
               }, 500);
           } else {
               // With no query string, urlParameters returns null, so "/mercury_show" needs
               // parameters to run.
               completionHandler.onComplete(null, new C2SModuleError("[C2SInterwork] wrong parameter", C2SModuleError.Code.FailOperation));
           }
        } else {
            completionHandler.onComplete(param, this.getUnknownApiError());
        }
    }

    private void ProcessOfferwall(String api, C2SModuleArgument param, C2SModuleCompletionHandler completionHandler) {
        // Query parameters are not read here; the offerwall is always shown with a fixed argument.
        if (api.startsWith("/offerwall_show")) {
            C2SModuleArgument arg = new C2SModuleArgument();
            arg.put("type", "offerwall");
            C2SModulePromotion.Show(arg, new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument resultArg, C2SModuleError resultError) {
                    C2SModuleArgument resultDic = null;
                    if (resultArg != null) {
                        resultDic = new C2SModuleArgument(resultArg);   //        copy
                        resultDic.remove("isInterworkStart");
                    }
                    completionHandler.onComplete(resultDic, resultError);
                }
            });
        } else {
            completionHandler.onComplete(param, this.getUnknownApiError());
        }
    }

    private void ProcessSocial(String api, C2SModuleArgument param, C2SModuleCompletionHandler completionHandler) {
        C2SModuleError error;
        if (api.startsWith("/social_login")) {
            // Login takes no arguments, so any query parameters are ignored.
            error = C2SModuleSns.Login((C2SModuleArgument)null, completionHandler);
        } else if (api.startsWith("/social_cafe")) {
            C2SModuleArgument arg = new C2SModuleArgument();
            arg.put("type", "cafe");
            error = C2SModuleSns.Show(arg, completionHandler);
        } else if (api.startsWith("/social_inquery")) {
            C2SModuleArgument arg = new C2SModuleArgument();
            arg.put("type", "inquiry");
            error = C2SModuleSns.Show(arg, completionHandler);
        } else if (param == null && (api.startsWith("/social_message") || api.startsWith("/social_invitation"))) {
            error = new C2SModuleError("[C2SInterwork] wrong parameter", C2SModuleError.Code.FailOperation);
        } else if (api.startsWith("/social_message")) {
            C2SModuleArgument arg = new C2SModuleArgument();
            arg.put("uid", param.getString("uid"));
            // The URL's "text" parameter becomes the SNS "message" field.
            arg.put("message", param.getString("text"));
            arg.put("imageURL", null);
            arg.put("usePush", true);
            arg.put("invite", false);
            error = C2SModuleSns.Message(arg, completionHandler);
        } else if (api.startsWith("/social_invitation")) {
            C2SModuleArgument arg = new C2SModuleArgument();
            arg.put("uid", param.getString("uid"));
            arg.put("message", param.getString("text"));
            arg.put("imageURL", null);
            arg.put("usePush", true);
            // The invitation differs from a message only in this invite flag.
            arg.put("invite", true);
            error = C2SModuleSns.Message(arg, completionHandler);
        } else {
            error = this.getUnknownApiError();
        }

        // The handler is called here only for a non-null error with a non-zero code; otherwise it
        // is not called here, having been handed to the SNS call.
        if (error != null && error.getCodeToInteger() != 0) {
            completionHandler.onComplete(param, error);
        }
    }

    private void ProcessUnknown(String api, C2SModuleArgument param, C2SModuleCompletionHandler completionHandler) {
        // unknown api error
        completionHandler.onComplete(param, this.getUnknownApiError());
    }

    private void ProcessGame(String api, C2SModuleArgument param, C2SModuleCompletionHandler completionHandler) {
        // Game requests complete at once, returning their parameters unchanged and no error.
        completionHandler.onComplete(param, null);
    }

    private C2SModuleError getUnknownApiError() {
        return new C2SModuleError("[C2SInterwork] Unknown Interwork api", C2SModuleError.Code.FailOperation);
    }

    /**
     * Keeps the original source and full URL so that a queued request replays through the same
     * parsing and dispatch.
     */
    class InterworkData {
        ModuleInterwork.MODULE_NAME from;
        String urlScheme;
    }

    // queue
    private void PushInterworkDataQueue(InterworkData data) {
        interworkQueue.add(data);
    }
    private void PushInterworkDataQueue(ModuleInterwork.MODULE_NAME from, String urlScheme) {
        InterworkData data = new InterworkData();
        data.from = from;
        data.urlScheme = urlScheme;
        PushInterworkDataQueue(data);
    }
    private InterworkData PopInterworkDataQueue() {
        // Returns null on an empty queue, which DoNextInterworkProcess treats as nothing to run.
        return ! interworkQueue.isEmpty()? (InterworkData) interworkQueue.poll() : null;
    }

    public static boolean isReadyInterwork() {
        return ! C2SModuleInterworkManager.isProcess;
    }


    private void StartInterworkProcess(String api, C2SModuleArgument paramDic) {
        // Set before the start notice is sent, so a request arriving during the notice is queued.
        C2SModuleInterworkManager.isProcess = true;
        C2SModuleArgument result = new C2SModuleArgument();                                              // alloc
        // The start payload holds no result fields, only "interworkArg" built from the parameters
        // and the path.
        result = AttachResultToInterworkParamDictionary(result, getInterworkResultArg(api, paramDic));

        C2SModule.delegate.C2SModuleResult(C2SModuleApi.InterworkStart, result, null);
    }

    private void EndInterworkProcess(String api, C2SModuleArgument paramDic, C2SModuleArgument resultArg, C2SModuleError resultError) {
        C2SModuleApi resultApi = this.getC2SModuleApiMatchingFromInterworkApi(api);
        C2SModuleArgument result = AttachResultToInterworkParamDictionary(resultArg, this.getInterworkResultArg(api, paramDic));

        // The result goes out under the API mapped from the exact path, before the flag is
        // cleared.
        C2SModule.delegate.C2SModuleResult(resultApi, result, resultError);

        // Cleared before the queue is drained, so the replayed request passes the readiness check
        // instead of being queued again.
        C2SModuleInterworkManager.isProcess = false;

        DoNextInterworkProcess();
    }

    /**
     * Runs at most one queued request; the rest are run one by one as each run ends. If a run is
     * still active, the popped request goes back to the tail.
     */
    public void DoNextInterworkProcess() {
        InterworkData data = PopInterworkDataQueue();
        if (data != null) {
            ModuleInterwork.OnProcessHiveInterwork callback = new FnModuleInterworkCB();
            callback.onProcessHiveInterwork(data.from, data.urlScheme);
        }
    }

    private C2SModuleApi getC2SModuleApiMatchingFromInterworkApi(String api) {
        // An exact lookup, not a prefix match, so "/social_login_x" is dispatched to login but
        // reported as InterworkDelegate.
        C2SModuleApi C2SApi = C2SModuleApiMatchInterworkApi.get(api);
        if (C2SApi == null) {
            C2SApi = C2SModuleApi.InterworkDelegate;
        }
        return C2SApi;
    }

    /**
     * Builds a copy of the result, treating null as empty, and nests the request arguments under
     * "interworkArg"; an existing "interworkArg" key in the result is overwritten.
     */
    private C2SModuleArgument AttachResultToInterworkParamDictionary(C2SModuleArgument resultDic, C2SModuleArgument interworkParam) {
        C2SModuleArgument resultArgument = (resultDic == null)?new C2SModuleArgument():resultDic;
        C2SModuleArgument interworkArgument = (interworkParam == null)?new C2SModuleArgument():interworkParam;

        C2SModuleArgument attach = new C2SModuleArgument(resultArgument);   // alloc
        attach.put("interworkArg", interworkArgument);
        return attach;
    }

    /**
     * Map-based form of the same attach step, putting the request map under "interworkArg" in a
     * copy of the result map.
     */
    private Map<String, Map<String, String>> AttachResultToInterworkParamDictionary(Map<String, Map<String, String>> resultDic, Map<String, String> interworkParam) {
        Map interworkMap = (interworkParam == null)?new HashMap<String, String>():interworkParam;
        Map resultMap = (resultDic == null)?new HashMap<String, Map<String, String>>():resultDic;

        Map<String, Map<String, String>> attach = new HashMap<String, Map<String, String>>(resultMap);
        attach.put("interworkArg", interworkMap);
        return attach;
    }

    private C2SModuleInterworkManager.TargetModuleType GetTargetApiFromString(String api) {
        C2SModuleInterworkManager.TargetModuleType result = C2SModuleInterworkManager.TargetModuleType.TargetModuleTypeUnknown;

        String[] prefixString = {"/social_", "/offerwall_", "/mercury_", "/game_"};
        C2SModuleInterworkManager.TargetModuleType[] typeArrayMatchPrefixString = {C2SModuleInterworkManager.TargetModuleType.TargetModuleTypeHive,
                C2SModuleInterworkManager.TargetModuleType.TargetModuleTypeOfferwall,
                C2SModuleInterworkManager.TargetModuleType.TargetModuleTypeMercury,
                C2SModuleInterworkManager.TargetModuleType.TargetModuleTypeGame};
        // Every prefix is tested and the last match wins; no two prefixes overlap, so at most one
        // matches. For example, "/game_x" gives Game and "/shop" stays Unknown.
        for (int i = 0; i < 4; ++i)
        {
            if (api.startsWith(prefixString[i]))
                result = typeArrayMatchPrefixString[i];
        }
        return result;
    }

    private String removeSlashApi(final String api) {
        String prefixToRemove = "/";
        String removeSlashApi = api;
        // Only one leading slash is removed: "/social_cafe" becomes "social_cafe", and "//x"
        // becomes "/x".
        if (api.startsWith(prefixToRemove))
            removeSlashApi = api.substring(prefixToRemove.length());
        return removeSlashApi;
    }

    private C2SModuleArgument getInterworkResultArg(String api, C2SModuleArgument param) {
        C2SModuleArgument resultDic;
        if (param != null) {
            resultDic = new C2SModuleArgument(param);
        } else {
            resultDic = new C2SModuleArgument();
        }
        // Overwrites any query parameter named "type"; for "/mercury_show?type=12" the echoed
        // arguments hold type "mercury_show", not "12".
        resultDic.put("type", removeSlashApi(api));
        return resultDic;
    }

    private Map<String, String> getInterworkResultArg(String api, Map<String, String> param) {
        Map<String, String> resultDic;
        if (param != null) {
            resultDic = new HashMap<String, String>(param);
        } else {
            resultDic = new HashMap<String, String>();
        }
        // The same "type" overwrite as the argument-based version, applied to a plain string map.
        resultDic.put("type", removeSlashApi(api));
        return resultDic;
    }

    private C2SModuleArgument urlParameters(String urlQuery) {
        C2SModuleArgument paramInfo = null;
        // A null or empty query returns null rather than an empty argument set.
        if (urlQuery != null && !(urlQuery.equals("")) ) {
            paramInfo = new C2SModuleArgument();

            String[] params = urlQuery.split("&");
            for (String s : params) {
                // "uid=7" stores "7", a bare "flag" stores "", and "a=b=c" stores "b" under "a",
                // dropping the rest. A repeated key is put again, after the earlier value.
                String[] param = s.split("=");
                paramInfo.put(param[0], param.length > 1 ? param[1] : "");
            }
        }
        return paramInfo;
    }

    // nested
    enum TargetModuleType {
        TargetModuleTypeNone,
        TargetModuleTypeActiveUser,
        TargetModuleTypePush,
        TargetModuleTypeInApp,
        TargetModuleTypeMercury,
        TargetModuleTypeOfferwall,
        TargetModuleTypeHive,
        TargetModuleTypeHiveIAP,
        TargetModuleTypeAdultAuthorization,
        TargetModuleTypeGame,
        TargetModuleTypeUnknown
    }
}
