/*
 * Checks FileHelper's file round trips. A comma-separated list is saved, then ReplaceStringInFile
 * removes one item from it. An object is saved as JSON text and read back into its class.
 */
package com.melnenia.lib.utils;

import com.melnenia.lib.json.JSONText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {

    static class Order {
        String number;
    }

    @Test
    public void savesAndReadsStringsAndObjects() {
        FileHelper helper = FileHelper.getInstance();
        File list = helper.getOutputOfflinePaymentsFile();
        assertTrue(helper.saveStringToFile(list, "11,22,33".getBytes()));
        // Removing 22 from 11,22,33 leaves 11,33, with the extra comma taken out as well.
        helper.ReplaceStringInFile(list, "22");
        assertEquals("11,33", helper.getStringFromFile(list));

        Order order = new Order();
        order.number = "A-17";
        File file = helper.getOutputOrderFile();
        assertTrue(helper.saveStringToFile(file, JSONText.createJsonText(order).getBytes()));
        assertEquals("A-17", ((Order) helper.getStringFromFile(file, Order.class)).number);
    }

    @Test
    public void removesOnlyTheListItemEqualToTheValue() {
        FileHelper helper = FileHelper.getInstance();
        File list = helper.getOutputOfflinePaymentsFile();
        // Each row is the starting list, the value to remove and the expected result. The value
        // must match a whole item, so 2 is not taken out of 12 or 32, and 5 is not taken out of 55
        // or 555. The last row removes the final item.
        String[][] cases = {{"12,2,32", "2", "12,32"}, {"5,55,555", "5", "55,555"}, {"101,202,303", "303", "101,202"}};
        for (String[] c : cases) {
            assertTrue(helper.saveStringToFile(list, c[0].getBytes()));
            helper.ReplaceStringInFile(list, c[1]);
            assertEquals(c[2], helper.getStringFromFile(list));
        }
    }
}
