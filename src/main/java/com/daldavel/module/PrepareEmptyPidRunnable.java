/*
 * Posted to the UI thread by PrepareTargetCallback when the Prepare argument has no pidList; run
 * returns the original argument to the Prepare handler with an InvalidArg "pid list is empty"
 * error.
 */
package com.daldavel.module;

class PrepareEmptyPidRunnable implements Runnable {

	final PrepareTargetCallback owner;
	private final C2SModuleCompletionHandler handlerForCompletion;
	private final C2SModuleArgument targetingArg;

	PrepareEmptyPidRunnable(PrepareTargetCallback prepareTargetCallback,
			C2SModuleCompletionHandler handlerForCompletion,
			C2SModuleArgument targetingArg) {
		owner = prepareTargetCallback;
		this.handlerForCompletion = handlerForCompletion;
		this.targetingArg = targetingArg;
	}

	@Override
	public void run() {
		C2SModuleError error = new C2SModuleError("pid list is empty", C2SModuleError.Code.InvalidArg);
		handlerForCompletion.onComplete(targetingArg, error);
	}
}
