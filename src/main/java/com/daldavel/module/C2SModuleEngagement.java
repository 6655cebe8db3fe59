package com.daldavel.module;

/**
 * The engagement module's entry points that manager/ModuleEngagement calls. The engagement module
 * itself (userengagement and its manager) is not in the build yet: until it is, ProcessScheme
 * answers NotSupported and there is nothing pending to retry.
 */
public class C2SModuleEngagement {

	public static C2SModuleError ProcessScheme(String json, C2SModuleCompletionHandler handler) {
		return new C2SModuleError("engagement is not in the build", C2SModuleError.Code.NotSupported);
	}

	public static void tryToProcessHiveEngagement() {
	}
}
