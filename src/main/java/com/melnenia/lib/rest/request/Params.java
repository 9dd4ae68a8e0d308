package com.melnenia.lib.rest.request;

import com.melnenia.lib.utils.Consts;
import com.melnenia.lib.utils.ConvertUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Параметры запроса. Хранятся упорядоченными по имени, так что строка запроса, тело и подпись
 * всегда строятся в одном порядке.
 */
public class Params {

	/**
	 * A TreeMap orders the names by String.compareTo. Uppercase letters sort before lowercase
	 * ones, and this order feeds the signature.
	 */
	private final Map<String, String> params = new TreeMap<String, String>();

	/**
	 * Повторный вызов с тем же именем заменяет значение.
	 */
	public void addParam(String name, String value) {
		params.put(name, value);
	}

	public Map<String, String> getParams() {
		// This returns the live map. Any change made after addSig() is not covered by the
		// signature until addSig() is called again.
		return params;
	}

	/**
	 * Подпись: md5 от значений всех непустых параметров (кроме самой подписи) в порядке их имен,
	 * склеенных без разделителя, плюс Consts.PRIVAT_KEY. Старая подпись заменяется, так что
	 * повторная отправка тех же параметров подписывается заново.
	 */
	public void addSig() {
		// The old signature is removed first so that it never becomes part of the new one.
		params.remove(BaseRequest.SIG);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			// Null values add nothing, just like empty strings.
			if (e.getValue() != null) sb.append(e.getValue());
		}
		sb.append(Consts.PRIVAT_KEY);
		params.put(BaseRequest.SIG, ConvertUtils.md5(sb.toString()));
	}
}
