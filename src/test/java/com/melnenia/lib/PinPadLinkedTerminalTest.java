/*
 * Checks that migration() moves a pin pad choice saved under the old default-preference keys into
 * the link for that terminal type, and that the old entry is then gone. It also checks that other
 * terminal types stay unlinked and that removeLinkedDevice() clears the link.
 */
package com.melnenia.lib;

import android.content.Context;
import android.preference.PreferenceManager;

import com.melnenia.lib.beans.TerminalType;
import com.melnenia.lib.reader.utils.PinpadBluetoothDevice;
import com.melnenia.lib.reader.utils.rp750x.PreferredDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PinPadLinkedTerminalTest {

    @Test
    public void migrationLinksTheOldPreferredPinPadAndRemoveUnlinksIt() {
        Context c = RuntimeEnvironment.getApplication();
        MelneNiaApi api = MelneNiaApi.getInstance();
        // A first migration with nothing stored links nothing.
        api.migration(c);
        assertNull(api.pinPad().getLinkedTerminal(c, TerminalType.INGENICO_RP750X));

        // as stored by versions before the per-terminal-type choice
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putString("PREF_KEY_RP750X_PREFERRED_DEVICE_IDENTIFIER", "00:11:22:33:44:55")
                .putString("PREF_KEY_RP750X_PREFERRED_DEVICE_NAME", "RP750x-0001").commit();
        // The keys are written with commit(), so they are stored before this second migration()
        // reads them.
        api.migration(c);
        PinpadBluetoothDevice linked = api.pinPad().getLinkedTerminal(c, TerminalType.INGENICO_RP750X);
        assertEquals("00:11:22:33:44:55", linked.mac);
        assertEquals("RP750x-0001", linked.name);
        // PreferredDevice.get returning null shows that the old entry is removed once it has been
        // migrated.
        assertNull(PreferredDevice.get(c));
        assertNull(api.pinPad().getLinkedTerminal(c, TerminalType.GARDAZO_QPOS));

        api.pinPad().removeLinkedDevice(c, TerminalType.INGENICO_RP750X);
        assertNull(api.pinPad().getLinkedTerminal(c, TerminalType.INGENICO_RP750X));
    }
}
