package com.melnenia.lib.exception;

import android.content.Context;

import com.melnenia.lib.utils.StringUtils;

/**
 * Тексты ошибок по кодам результата запроса (см. beans.Result).
 */
public class Errors {

	/**
	 * Текст берется из строкового ресурса приложения, если он объявлен, иначе встроенный.
	 * Для кодов без текста возвращает null.
	 */
	public static String getErrorMessageByCode(Context context, int code) {
		String name;
		String text;
		switch (code) {
		case -1:
			name = "error_unknown";
			text = "Произошла ошибка. Повторите попытку.";
			break;
		case 1:
			name = "error_not_connection_inet";
			text = "Нет соединения с сервером. Проверьте подключение к интернету.";
			break;
		case 401:
			name = "error_session";
			text = "Сессия завершена. Необходима повторная авторизация.";
			break;
		default:
			return null;
		}
		String res = context != null ? StringUtils.getResourseString(context, name) : null;
		return res != null ? res : text;
	}
}
