/*
 * Jackson fills the private field directly, ignores getters and setters and drops unknown keys, so
 * the JSON key must be exactly session_key.
 */
package com.melnenia.lib.beans;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Данные ответа auth/login.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class Authorization {

    /**
     * Stays null when the response lacks the key, and getSessionKey then returns null.
     */
    private String session_key;

    public String getSessionKey() {
        return session_key;
    }
}
