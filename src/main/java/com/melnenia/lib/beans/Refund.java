package com.melnenia.lib.beans;

/**
 * Текст последней ошибки операции возврата; хранится в настройках в виде json.
 */
public class Refund {

    /**
     * null means no refund error is recorded.
     */
    private String error;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
