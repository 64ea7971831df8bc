// Stand-in for the SDK, which can't be had: only what FunctionHandler calls.
package com.tencent.tmsecure.common;

import java.util.HashMap;

public final class ManagerCreator {

	private static final HashMap<Class<?>, Object> sManagers = new HashMap<Class<?>, Object>();

	public static synchronized <T> T getManager(Class<T> clazz) {
		try {
			if (!sManagers.containsKey(clazz)) {
				sManagers.put(clazz, clazz.getDeclaredConstructor().newInstance());
			}
			return clazz.cast(sManagers.get(clazz));
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
