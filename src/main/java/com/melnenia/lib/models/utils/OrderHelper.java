/*
 * Stores, reads and resets an error message on the order or refund record kept in Global, using
 * the order for PAYMENT and the refund for every other operation type.
 */
package com.melnenia.lib.models.utils;

import android.content.Context;

import com.melnenia.lib.MelneNiaApi;
import com.melnenia.lib.beans.Order;
import com.melnenia.lib.beans.Refund;
import com.melnenia.lib.logic.Global;

public class OrderHelper {

	public static void setError(Context context, String error, MelneNiaApi.OperationType type) {
		if (type.equals(MelneNiaApi.OperationType.PAYMENT)) {
			Order order = Global.getOrderN(context);
			order.setError(error);
			Global.setOrder(context, order);
		} else {
			Refund refund = Global.getRefundN(context);
			refund.setError(error);
			Global.setRefund(context, refund);
		}
	}

	public static String getError(Context context, MelneNiaApi.OperationType type) {
		return type.equals(MelneNiaApi.OperationType.PAYMENT) ? Global.getOrder(context).getError() : Global.getRefundN(context).getError();
	}

	/**
	 * Replaces the stored record with a newly constructed one, so the error and every other field
	 * are dropped together.
	 */
	public static void clear(Context context, MelneNiaApi.OperationType type) {
		if (type.equals(MelneNiaApi.OperationType.PAYMENT)) {
			Global.setOrder(context, new Order());
		} else {
			Global.setRefund(context, new Refund());
		}
	}
}
