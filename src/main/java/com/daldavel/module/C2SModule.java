/*
 * Keeps the process-wide state that every module shares: the Gson parser, the result delegate, a
 * weak reference to the host activity, the completion handler queue and the module singletons.
 * Each instance adds itself to modules when constructed, and each static lifecycle method forwards
 * to every listed module in list order. C2SModuleSocial.Initialize clears the list before building
 * new modules, so only modules constructed since the latest Initialize receive lifecycle calls;
 * the social instance itself is dropped by that clear.
 */
package com.daldavel.module;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of every module: holds the state that the modules share, and hands the host activity's
 * lifecycle on to every live module.
 */
public abstract class C2SModule {

	/** Parses JSON into C2SModuleArgument: objects become C2SModuleArguments, arrays Object[]. */
	public static Gson gson = new GsonBuilder().registerTypeAdapter(C2SModuleArgument.class, new JsonDeserializer<C2SModuleArgument>() {
		@Override
		public C2SModuleArgument deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			// The whole tree is converted by fromJson rather than by Gson's own map handling, so
			// nested values follow fromJson's rules.
			return (C2SModuleArgument) fromJson(json);
		}
	}).create();

	/**
	 * Receives every result that no completion handler takes, so it must be set before any API can
	 * complete.
	 */
	public static C2SModuleDelegate delegate = null;
	public static WeakReference<Activity> weakActivity = null;
	public static C2SModuleCompletionHandlerList completionHandlerList = new C2SModuleCompletionHandlerList();

	public static C2SModuleSocial social = null;
	public static C2SModuleTracker tracking = null;
	public static C2SModuleInapp inapp = null;
	public static C2SModuleHiveIAP hiveIAP = null;
	public static C2SModuleHivePromotion hivePromotion = null;

	/** The modules created since the last Initialize, in creation order. */
	static final List<C2SModule> modules = new CopyOnWriteArrayList<>();

	/**
	 * Registration is a side effect of construction, so creating a module is enough for it to get
	 * lifecycle calls.
	 */
	public C2SModule() {
		modules.add(this);
	}

	/**
	 * Recursive conversion in which booleans stay Boolean, JSON null becomes null, every number
	 * becomes a Double and other primitives become String. For example,
	 * {"target":99,"pidList":["gems_100"]} gives target 99.0 and a one-element Object[] for
	 * pidList.
	 */
	private static Object fromJson(JsonElement json) {
		if (json.isJsonObject()) {
			C2SModuleArgument arg = new C2SModuleArgument();
			for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
				arg.put(entry.getKey(), fromJson(entry.getValue()));
			}
			return arg;
		}
		if (json.isJsonArray()) {
			Object[] values = new Object[json.getAsJsonArray().size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = fromJson(json.getAsJsonArray().get(i));
			}
			return values;
		}
		if (json.isJsonNull()) {
			return null;
		}
		JsonPrimitive value = json.getAsJsonPrimitive();
		if (value.isBoolean()) {
			return value.getAsBoolean();
		}
		return value.isNumber() ? (Object) value.getAsDouble() : value.getAsString();
	}

	/** Called by the host activity's constructor, before any API. */
	public static void VMInitialize() {
		// Creates social only once; later calls keep the existing instance and its signed-in
		// state.
		if (social == null) {
			social = new C2SModuleSocial();
		}
	}

	/**
	 * The default succeeds at once; Initialize uses the returned error to decide whether
	 * SocialInitialize fails.
	 */
	public C2SModuleError initialize(C2SModuleArgument arg) {
		return new C2SModuleError();
	}

	public static void onStart() {
		// Iterates a CopyOnWriteArrayList snapshot, so a module constructed during a callback is
		// added to the list but not called in this pass.
		for (C2SModule module : modules) module.onStartInternal();
	}

	public static void onRestart() {
		for (C2SModule module : modules) module.onRestartInternal();
	}

	public static void onResume() {
		for (C2SModule module : modules) module.onResumeInternal();
	}

	public static void onPause() {
		for (C2SModule module : modules) module.onPauseInternal();
	}

	public static void onStop() {
		for (C2SModule module : modules) module.onStopInternal();
	}

	public static void onDestroy() {
		for (C2SModule module : modules) module.onDestroyInternal();
	}

	public static void onWindowFocusChanged(boolean hasFocus) {
		for (C2SModule module : modules) module.onWindowFocusChangedInternal(hasFocus);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (C2SModule module : modules) module.onActivityResultInternal(requestCode, resultCode, data);
	}

	public static void onNewIntent(Intent intent) {
		for (C2SModule module : modules) module.onNewIntentInternal(intent);
	}

	public static void onRequestPermissionsResult(String[] permissions, int[] grantResults, int requestCode) {
		// The static form takes permissions first and the request code last, while the per-module
		// hook takes the request code first, so the arguments are reordered here.
		for (C2SModule module : modules) module.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public abstract void onStartInternal();
	public abstract void onRestartInternal();
	public abstract void onResumeInternal();
	public abstract void onPauseInternal();
	public abstract void onStopInternal();
	public abstract void onDestroyInternal();
	public abstract void onWindowFocusChangedInternal(boolean hasFocus);
	public abstract void onActivityResultInternal(int requestCode, int resultCode, Intent data);
	public abstract void onNewIntentInternal(Intent intent);

	/**
	 * Not abstract, so modules that ignore permission results need not override it.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}
