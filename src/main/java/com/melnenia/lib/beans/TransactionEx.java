/*
 * Jackson writes each row straight into the private fields, bypassing getters and setters and
 * skipping unknown keys. Every value, including amount and the flags, stays a string, so callers
 * compare them as text.
 */
package com.melnenia.lib.beans;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Строка списка payment/listEx. group == null - транзакция, иначе заголовок или итог с текстом в title.
 * type "2" - возврат, cancelled "1" - отменена.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class TransactionEx {

    /**
     * Only group and title have setters, so rows other than server-parsed ones can only fill these
     * two fields.
     */
    private String group;
    private String title;
    private String date;
    private String created;
    private String description;
    private String formatNumber;
    private String amount;
    /**
     * Compared as text, for example with "2". A row without this key leaves it null, and cancelled
     * behaves the same way.
     */
    private String type;
    private String cancelled;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public String getCreated() {
        return created;
    }

    public String getDescription() {
        return description;
    }

    public String getFormatNumber() {
        return formatNumber;
    }

    public String getAmount() {
        return amount;
    }

    public String getType() {
        return type;
    }

    public String getCancelled() {
        return cancelled;
    }
}
