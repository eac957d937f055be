/*
 * Static null and emptiness checks for strings, collections, maps and arrays, plus substring and
 * prefix tests on strings that treat blank input as a non-match.
 */
package com.symevan.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class EmptyUtils {
	/**
	 * A string counts as empty when only whitespace is left after trim, and an array of any
	 * element type is measured through reflection; any other non-null object is never empty.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof String) {
			return ((String) obj).trim().equals("");
		}
		if (obj instanceof Collection<?>) {
			return ((Collection<?>) obj).size() == 0;
		}
		if (obj instanceof Map<?, ?>) {
			return ((Map<?, ?>) obj).size() == 0;
		}
		if (obj.getClass().isArray()) {
			return Array.getLength(obj) == 0;
		}
		return false;
	}

	// 判断字符串是否为空，接受空白字符串、空对象、空字符串。
	public static boolean isBlank(String str) {
		return null == str || str.trim().isEmpty();
	}

	// 判断字符串是否非空
	public static boolean isNotBlank(String str) {
		return null != str && !str.trim().isEmpty();
	}

	// 判断字符串数组是否是空数组
	public static boolean isEmptyArray(String[] array) {
		return null == array || array.length == 0;
	}

	// 判断字符串数组是否非空数组
	public static boolean isNotEmptyArray(String[] array) {
		return null != array && array.length > 0;
	}

	// 判断对象列表是否为空
	public static boolean isEmptyList(List<Object> array) {
		// Accepts only List<Object>, so a List<String> argument will not compile; isEmpty handles
		// other lists.
		return null == array || array.size() == 0;
	}

	// 判断对象列表是否非空
	public static boolean isNotEmptyList(List<Object> array) {
		return null != array && array.size() > 0;
	}

	// 判断对象是否非空
	public static boolean isNotNull(Object o) {
		return null != o;
	}

	// 判断对象是否为空
	public static boolean isNull(Object o) {
		return null == o;
	}

	public static boolean isWeChatMessage(String str) {
		if (isBlank(str)) {
			return false;
		}
		// Case-sensitive substring test; blank input was already answered false above.
		if (str.contains("MicroMessenger")) {
			return true;
		}
		return false;
	}

	public static boolean isAlipayMessage(String str) {
		if (isBlank(str)) {
			return false;
		}
		if (str.contains("Alipay")) {
			return true;
		}
		return false;
	}

	public static boolean hasPrefix13(String str) {
		if (isBlank(str)) {
			return false;
		}
		// The string is not trimmed first, so " 13x" passes the blank check but returns false.
		if (str.startsWith("13")) {
			return true;
		}
		return false;
	}

	public static boolean hasPrefix28(String str) {
		if (isBlank(str)) {
			return false;
		}
		if (str.startsWith("28")) {
			return true;
		}
		return false;
	}
}
