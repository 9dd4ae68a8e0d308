package com.melnenia.lib;

/**
 * Ошибка в аргументах вызова API. Коды: 0 - аргументы не заданы, 1 - неверный формат,
 * 2 - неподдерживаемый тип терминала, 3 - нет подписи.
 */
public class MelneNiaException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The code is not checked here, so any int is accepted.
     */
    private final int code;

    public MelneNiaException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
