/*
 * Tracks the login state and turns "interwork" URIs into scheme-processing requests for
 * C2SModuleEngagement. Setting the login flag always calls tryToProcessHiveEngagement afterwards,
 * and processHiveEngagement wraps a matching URI in JSON before passing it on. The two enums pair
 * each constant with a fixed string.
 */
package com.daldavel.module.manager;

import android.net.Uri;
import android.text.TextUtils;

import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleEngagement;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import org.json.JSONObject;

public class ModuleEngagement {

    private static Logger logger = LoggerGroup.createLogger("ModuleManager");

    private static boolean isLoggedIn = false;

    public static boolean getIsLoggedIn() {
        return isLoggedIn;
    }

    public static void setIsLoggedIn(boolean loggedIn) {
        isLoggedIn = loggedIn;

        // Called on every set, whether true or false, after the flag has been updated.
        C2SModuleEngagement.tryToProcessHiveEngagement();
    }

    public static boolean processHiveEngagement(String from, String scheme) {
        logger.d("[processHiveInterwork] from: " + from + ", scheme: " +scheme);

        try {

            Uri uri = Uri.parse(scheme);

            if (TextUtils.equals(uri.getScheme(), "interwork")) {
                String apiPath = uri.getPath();
                String target = TextUtils.substring(apiPath, apiPath.isEmpty() ? 0 : 1, apiPath.length());

                JSONObject jsonObj = new JSONObject();
                // The JSON carries the original scheme string unchanged, with immediately always
                // true and the caller's from value.
                jsonObj.put("scheme", scheme);
                jsonObj.put("immediately", true);
                jsonObj.put("from", from);

                // The completion handler only logs, so a true result below means the request was
                // handed off, not that it succeeded.
                C2SModuleEngagement.ProcessScheme(jsonObj.toString(), new C2SModuleCompletionHandler() {

                    @Override
                    public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                        logger.d("ModuleEngagement interwork processScheme callback.");
                    }
                });
            } else {
                logger.d("[processHiveInterwork] not hiveinterwork scheme.");

                return false;
            }

            return true;
        } catch (Exception e) {
            logger.d("[processHiveInterwork] exception: " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public enum MODULE_NAME {
        SOCIAL("social"),
        MERCURY("mercury"),
        OFFERWALL("offerwall"),
        GAME("game");

        private String value;

        private MODULE_NAME(String moduleName) {
            setValue(moduleName);
        }

        public String getValue() { return value; }

        private void setValue(String value) {
            this.value = value;
        }
    }

    public enum ERROR_MESSAGE {
        INVALID_JSON_FORMAT("Invalid json format."),
        INVALID_ARGUMENT("Invalid argument."),
        FAILED_OPERATION("Failed operation.");

        private String value;

        private ERROR_MESSAGE(String error) {
            setValue(error);
        }

        public String getValue() { return value; }

        /**
         * Each constant exists once, so changing it through this public setter alters the message
         * everywhere that constant is used.
         */
        public void setValue(String value) { this.value = value; }
    }
}
