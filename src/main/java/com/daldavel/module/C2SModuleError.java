/*
 * Pairs an optional message with a Code. getCodeToInteger returns the constant's ordinal, so
 * Success is 0, Unknown 1 and InvalidJsonFormat 2; inserting or reordering constants changes the
 * integers that callers compare with 0.
 */
package com.daldavel.module;

/**
 * Result of a module call; the no-argument form is success, whose code integer is 0.
 */
public class C2SModuleError {
	public enum Code {
		Success,
		Unknown,
		InvalidJsonFormat,
		InvalidArg,
		FailOperation,
		FailInitialization,
		NeedInitialize,
		NeedLogin,
		NeedRestore,
		NotSupported,
		CancelOperation,
		OperationPending,
		NetworkError,
		ServerResponseFail,
		RestoreNotOwnedItem,
		PurchaseStateUnavilable,
		PurchaseTransactionError
	}

	public String message;
	public Code code;

	public C2SModuleError() {
		this(null, Code.Success);
	}

	public C2SModuleError(String message, Code code) {
		this.message = message;
		this.code = code;
	}

	public int getCodeToInteger() {
		return code.ordinal();
	}

	@Override
	public String toString() {
		// Renders as, for example, InvalidArg(scheme is missing), or as the bare code name when
		// message is null.
		return code + (message == null ? "" : "(" + message + ")");
	}
}
