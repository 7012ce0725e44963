/*
 * Static checks on user-entered text: digits only, e-mail form, non-empty, and file names free of
 * path and wildcard characters.
 */
package cn.ixdevik.android.client.util;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks of the user's input.
 */
public class InputValidator {

	public static boolean isNumber(String text) {
		// Whole-string match of ASCII digits, so "" and "-1" both fail; a null text throws
		// NullPointerException.
		return text.matches("[0-9]+");
	}

	public static boolean isEmail(String text) {
		return Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}

	public static boolean isString(String text) {
		return !TextUtils.isEmpty(text);
	}

	/** non-empty, none of / \ : * ? " < > | */
	public static boolean isFileName(String text) {
		return text.matches("[^/\\\\:*?\"<>|]+");
	}
}
