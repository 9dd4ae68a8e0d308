package com.melnenia.lib.exception;

import android.content.Context;

import com.melnenia.lib.utils.StringUtils;

/**
 * Тексты ошибок по кодам результата запроса (см. beans.Result).
 */
public class Errors {

	/**
	 * Текст берется из строкового ресурса приложения.
	 * Для кодов без текста возвращает null.
	 */
	public static String getErrorMessageByCode(Context context, int code) {
		String name;
		// Only -1, 1 and 401 have texts. Code 0, other server codes and a null context all give
		// null, so callers need a fallback.
		switch (code) {
		case -1:
			name = "error_unknown";
			break;
		case 1:
			name = "error_not_connection_inet";
			break;
		case 401:
			name = "error_session";
			break;
		default:
			return null;
		}
		return context != null ? StringUtils.getResourseString(context, name) : null;
	}
}
