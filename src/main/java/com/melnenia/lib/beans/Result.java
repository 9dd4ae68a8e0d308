package com.melnenia.lib.beans;

/**
 * Итог запроса к серверу: 0 - успех, 1 - нет соединения, -1 - ошибка чтения/разбора ответа,
 * иное - код ошибки сервера.
 */
public class Result<T> {

    private T entity;
    /**
     * The code starts at 0, meaning success, and entity starts null. A fresh Result therefore
     * looks successful but carries no entity.
     */
    private int errorCode;
    private String message;

    public T getEntity() {
        return entity;
    }

    public void setEntity(T entity) {
        this.entity = entity;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
