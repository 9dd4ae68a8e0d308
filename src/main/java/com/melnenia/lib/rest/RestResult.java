/*
 * Callback contract through which REST tasks report either an error or a success.
 */
package com.melnenia.lib.rest;

public interface RestResult {
    void error(Object sender, int errorCode, String errorMessage,
            Object entity);

    void success(Object sender, int errorCode, Object entity);
}
