/*
 * Thrown by LandiResponse when a reader reply is too short to hold a status.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

class ResponseException extends Exception {

    public ResponseException() {

    }


    ResponseException(String msg) {
        super(msg);
    }
}
