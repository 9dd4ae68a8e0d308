/*
 * Inner data object of the payment/listEx response, holding only the payments array; Jackson fills
 * the field directly and skips any other key.
 */
package com.melnenia.lib.rest.result;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melnenia.lib.beans.TransactionEx;

import java.util.List;

/**
 * Данные ответа payment/listEx: {"payments": [...]}.
 */
@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.ANY, isGetterVisibility=JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
public class PaymentsExJResult {

	/**
	 * Stays null rather than empty when the response has no payments key, so check it before
	 * iterating.
	 */
	private List<TransactionEx> payments;

	public List<TransactionEx> getPayments() {
		return payments;
	}
}
