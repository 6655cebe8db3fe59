package com.daldavel.module;

/**
 * The engine's receiver of every result that no completion handler takes.
 */
public interface C2SModuleDelegate {
	/**
	 * Must be set before the first result that has no waiting handler.
	 */
	void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error);
}
