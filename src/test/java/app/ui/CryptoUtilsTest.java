/*
 * Checks that CryptoUtils.encrypt gives a non-empty text unlike its input, which decrypt turns
 * back into that input, and that decrypt returns an empty string for text it did not produce and
 * for empty input.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {
    @Test
    public void whatTheAppEncryptsRoundTripsAndForeignTextDecryptsToNothing() {
        String xml = "<AUTH><Auth expiration=\"1\"/></AUTH>";
        String sealed = CryptoUtils.encrypt(xml);
        assertNotEquals("", sealed);
        assertNotEquals(xml, sealed);
        assertEquals(xml, CryptoUtils.decrypt(sealed));
        assertEquals("", CryptoUtils.decrypt("bm90IGEgY2lwaGVydGV4dA=="));
        assertEquals("", CryptoUtils.decrypt(""));
    }
}
