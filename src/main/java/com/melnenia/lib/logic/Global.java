/*
 * Keeps app-wide state in static fields backed by Preferences: the session key, the server index,
 * and stored objects for the current order, client, payment verification and refund, each saved
 * under its class name. Object getters go through get(), which asks Preferences.getParamObjPref
 * for the given type, and setters go through set(). The order is cached in a static field after
 * its first read, while client, verification and refund are read from Preferences on each call.
 */
package com.melnenia.lib.logic;

import android.content.Context;

import com.melnenia.lib.beans.Client;
import com.melnenia.lib.beans.Order;
import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.beans.Refund;
import com.melnenia.lib.utils.Utils;

/**
 * Class informing the global state of the application.
 * <p/>
 * Used to track data across multiple activities.
 * 
 *
 */
public class Global {
    /**
     * Overwritten on every getClient call, so it only mirrors the last value read or set.
     */
    private static Client client;
    /**
     * Once non-null, getOrder and getOrderN return this cached object without reading Preferences
     * again; setOrder replaces it.
     */
    private static Order order;

    public static String getSessionKey(Context c) {
	return (String) Preferences.instance(c).getParamPref(
		"com.melnenia.settings.session_key", "");
    }

    public static void setSessionKey(Context c, String value) {
	Preferences.instance(c).setParamPref("com.melnenia.settings.session_key",
		value);
    }

    /**
     * Returns a newly created UUID on each call; it neither reads nor changes the value that
     * updateUuid stores under "uuid".
     */
    public static String getUuid(Context c) {
	//для getOrderN - идентификатор всегда новый.
	return Utils.createUUID().toString();
    }

    public static void updateUuid(Context c) {
	Preferences.instance(c).setParamPref("uuid",
		Utils.createUUID().toString());
    }

    /**
     * Получение текущего экземпляра заказа.
     * @param c - context
     */
    public static Order getOrder(Context c) {
	// If nothing is stored, a new empty Order becomes the cached current order.
	if (order == null) {
	    order = (Order) get(c, Order.class.getName(), Order.class);
	    if (order == null)
		order = new Order();
	}
	return order;
    }
    
    /**
     * Получение текущего экземпляра заказа (новый создается, если сохраненного нет).
     * @param c - context
     */
    public static Order getOrderN(Context c) {
    	if (order == null) {
    	    order = (Order) get(c, Order.class.getName(), Order.class);
    	    if (order == null)
    		order = new Order();
    	}
    	return order;
    }

    public static void setOrder(Context c, Order value) {
	order = value;
	set(c, Order.class.getName(), value);
    }

    public static Client getClient(Context c) {
	client = (Client)get(c, Client.class.getName(), Client.class);
	if(client==null)
		client = new Client();
	return client;
    }

    public static void setClient(Context c, Client value) {
	client = value;
	set(c, Client.class.getName(), value);
    }

    public static PaymentVerification getPaymentVerification(Context c) {
    	 return (PaymentVerification)get(c, PaymentVerification.class.getName(),
    	    PaymentVerification.class);
    }

    public static void setPaymentVerification(Context c,
    	PaymentVerification paymentVerification) {
    	set(c, PaymentVerification.class.getName(), paymentVerification);
    }

    /**
     * Falls back to 0 when no id is stored; BuildSetting.getAuthority maps 0 to the production
     * host and any other value to the test host.
     */
    public static int getIDServer(Context c) {
	return (Integer)Preferences.instance(c).getParamPref("com.melnenia.settings.server_id", 0);
    }

    public static void setIDServer(Context c, int value) {
	Preferences.instance(c).setParamPref("com.melnenia.settings.server_id", value);
    }

    private static void set(Context c, String key, Object value) {
	Preferences.instance(c).setParamObjPref(key, value);
    }

    private static <T> Object get(Context c, String key, Class<T> type) {
	return Preferences.instance(c).getParamObjPref(key, type);
    }

    /**
     * Returns a new Refund when none is stored, but neither stores nor caches it, so setRefund
     * must be called to keep changes.
     */
    public static Refund getRefundN(Context c) {
	Refund res =(Refund) get(c, Refund.class.getName(), Refund.class);
	if (res == null)
	    res = new Refund();
	return res;
    }

    public static void setRefund(Context context, Refund r) {
	set(context, Refund.class.getName(), r);
    }

}
