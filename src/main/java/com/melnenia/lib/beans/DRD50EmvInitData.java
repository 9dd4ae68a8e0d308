package com.melnenia.lib.beans;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Данные ответа payment/init_datecs_emv: msg - команда для считывателя (hex),
 * esk - сессионный ключ EMV, передаваемый в следующих запросах.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class DRD50EmvInitData {

    /**
     * Jackson fills these only through the fields, whose names must equal the keys msg and esk.
     * With no setters, values come only from parsing.
     */
    private String msg;
    private String esk;

    public String getMsg() {
        return msg;
    }

    public String getEsk() {
        return esk;
    }
}
