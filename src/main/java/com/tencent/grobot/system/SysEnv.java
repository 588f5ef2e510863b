/*
 * Reads Android system properties by loading android.os.SystemProperties through the given
 * context's class loader and calling its static getters by reflection. Any failure falls back to
 * the caller's default: a null context, a missing class or method, or an invocation error.
 */
package com.tencent.grobot.system;

import android.content.Context;

import java.lang.reflect.Method;

/*
 * 读取系统属性.
 */
public class SysEnv {

	public static Integer getInt(Context context, String keyOrName, int defVal) throws IllegalArgumentException {
		Integer ret = Integer.valueOf(defVal);
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class cls = cl.loadClass("android.os.SystemProperties");
			@SuppressWarnings("unchecked")
			Method mth = cls.getMethod("getInt", String.class, int.class);
			// The receiver argument is ignored because the invoked method is static.
			ret = (Integer) mth.invoke(cls, new String(keyOrName), Integer.valueOf(defVal));
		} catch (IllegalArgumentException e) {
			ret = defVal;
		} catch (Exception e) {
			ret = defVal;
		}
		return ret;
	}

	public static String getString(Context context, String keyOrName, String defVal) {
		String ret = defVal;
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class cls = cl.loadClass("android.os.SystemProperties");
			//参数类型
			@SuppressWarnings("unchecked")
			Method mth = cls.getMethod("get", String.class, String.class);
			Object result = mth.invoke(cls, keyOrName, defVal);
			// A non-String result, such as null, leaves the default in place.
			if (result instanceof String) {
				ret = (String) result;
			}
		} catch (Exception e) {

		}
		return ret;
	}

}
