/*
 * Receives one API result in place of the delegate.
 */
package com.daldavel.module;

public interface C2SModuleCompletionHandler {
	void onComplete(C2SModuleArgument arg, C2SModuleError error);
}
