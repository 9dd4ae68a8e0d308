/*
 * Reader models the library can name, as plain constants without data.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum DeviceType {
    RP750x,
    RP350x,
    RP170c,
    RP100x,
    G2x,
    G4x
}
