package com.daldavel.module;

/**
 * Reports the market choice's error to the Prepare handler on the UI thread. The owner field is
 * kept but not read here.
 */
class PrepareTargetErrorRunnable implements Runnable {

	final PrepareTargetCallback owner;
	private final C2SModuleCompletionHandler handlerForCompletion;
	private final C2SModuleArgument targetingArg;
	private final int error;

	PrepareTargetErrorRunnable(PrepareTargetCallback prepareTargetCallback,
			C2SModuleCompletionHandler handlerForCompletion,
			C2SModuleArgument targetingArg, int error) {
		owner = prepareTargetCallback;
		this.handlerForCompletion = handlerForCompletion;
		this.targetingArg = targetingArg;
		this.error = error;
	}

	@Override
	public void run() {
		// The number appears only in the message. The code is always FailOperation, so callers can
		// tell target errors apart by message alone.
		handlerForCompletion.onComplete(targetingArg, new C2SModuleError("targeting failed (" + error + ")", C2SModuleError.Code.FailOperation));
	}
}
