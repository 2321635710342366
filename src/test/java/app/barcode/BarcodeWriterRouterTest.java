/*
 * Encodes through one BarcodeWriterRouter: a QR code at exactly the requested 100 by 100, an
 * EAN-13 at least as wide as its modules, and MAXICODE, which it rejects with
 * IllegalArgumentException.
 */
package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeWriterRouterTest {
    @Test
    public void encodesEachFormatThroughItsWriterAndRejectsAnUnhandledOne() throws Exception {
        BarcodeWriterRouter router = new BarcodeWriterRouter();

        // QR goes through the four-argument form; the EAN-13 call uses the overload with a hints
        // argument, passed as null.
        BitMatrix qr = router.encode("hello", BarcodeFormat.QR_CODE, 100, 100);
        assertEquals(100, qr.getWidth());
        assertEquals(100, qr.getHeight());

        // EAN-13 is 95 modules wide; a 12-digit text gets its check digit added by the writer.
        BitMatrix ean = router.encode("590123412345", BarcodeFormat.EAN_13, 0, 10, null);
        // The requested width of 0 sets no minimum, so the modules alone decide the width, while
        // the height of 10 is kept as given.
        assertTrue(ean.getWidth() >= 95);
        assertEquals(10, ean.getHeight());

        assertThrows(IllegalArgumentException.class,
                () -> router.encode("hello", BarcodeFormat.MAXICODE, 100, 100));
    }
}
