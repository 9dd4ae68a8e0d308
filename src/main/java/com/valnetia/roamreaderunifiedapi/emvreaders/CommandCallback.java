/*
 * Receives the outcome of one reader command from LandiCommand: onSend just before transmitting,
 * onProgress for interim device messages, and onReceive, onError or onTimeout for the result.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

interface CommandCallback {
    void onSend(Command command, String message);

    void onReceive(Command command, byte[] data);

    void onProgress(Command command, ProgressMessage message, String messageHex);

    void onError(Command command, ErrorCode errorCode, String msg, byte[] data);

    void onTimeout(Command command, String msg);
}
