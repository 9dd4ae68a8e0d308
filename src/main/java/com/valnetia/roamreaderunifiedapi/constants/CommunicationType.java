/*
 * Two ways a reader can be linked to the device: audio jack or Bluetooth.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum CommunicationType {
    AudioJack,
    Bluetooth
}
