package com.daldavel.module;

/**
 * Reports a market other than Lebi (target 8) to the Prepare handler on the UI thread. The owner
 * field is kept but not read here.
 */
class PrepareTargetMismatchRunnable implements Runnable {

	final PrepareTargetCallback owner;
	private final C2SModuleCompletionHandler handlerForCompletion;
	private final C2SModuleArgument targetingArg;

	PrepareTargetMismatchRunnable(PrepareTargetCallback prepareTargetCallback,
			C2SModuleCompletionHandler handlerForCompletion,
			C2SModuleArgument targetingArg) {
		owner = prepareTargetCallback;
		this.handlerForCompletion = handlerForCompletion;
		this.targetingArg = targetingArg;
	}

	@Override
	public void run() {
		// The code is the same FailOperation that a targeting error uses; only the message tells a
		// mismatch apart.
		C2SModuleError error = new C2SModuleError("target mismatch", C2SModuleError.Code.FailOperation);
		handlerForCompletion.onComplete(targetingArg, error);
	}
}
