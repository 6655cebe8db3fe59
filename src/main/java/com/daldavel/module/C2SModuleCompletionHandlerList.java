package com.daldavel.module;

import java.util.EnumMap;
import java.util.LinkedList;

/**
 * Handlers waiting for an API's result, first pushed first popped; a Pop with none waiting goes to
 * the delegate.
 */
public class C2SModuleCompletionHandlerList {
	private final EnumMap<C2SModuleApi, LinkedList<C2SModuleCompletionHandler>> handlers = new EnumMap<>(C2SModuleApi.class);

	public synchronized void Push(C2SModuleApi api, C2SModuleCompletionHandler handler) {
		if (!handlers.containsKey(api)) {
			handlers.put(api, new LinkedList<C2SModuleCompletionHandler>());
		}
		handlers.get(api).add(handler);
	}

	public void Pop(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
		C2SModuleCompletionHandler handler;
		synchronized (this) {
			LinkedList<C2SModuleCompletionHandler> list = handlers.get(api);
			// The handler runs after the lock is released, so a slow handler does not block other
			// Push or Pop calls.
			handler = (list == null) ? null : list.poll();
		}
		if (handler != null) {
			handler.onComplete(arg, error);
		} else {
			// With no handler waiting and no delegate set, this throws NullPointerException.
			C2SModule.delegate.C2SModuleResult(api, arg, error);
		}
	}
}
