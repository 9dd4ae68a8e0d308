/*
 * The two outcomes a command reply reports, success or error.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum ResponseCode {
    Success,
    Error
}
