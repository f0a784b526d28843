package com.elrono.util;

import java.util.regex.Pattern;

/**
 * 判断是否为大陆手机号码：1开头，第二位3-9，共11位数字
 */
public class IsTelephone {
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * Null returns false instead of throwing. "13800138000" matches; "12345" does not.
	 */
	public static boolean isMobile(String tel) {
		return tel != null && MOBILE.matcher(tel).matches();
	}
}
