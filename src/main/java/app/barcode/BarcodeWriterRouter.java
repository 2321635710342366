/*
 * Picks a ZXing writer for the requested barcode format and passes the whole encode request to it,
 * returning the module matrix that writer builds. The four-argument form forwards to the
 * five-argument one with no hints, so all format dispatch lives in one switch.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Map;

public final class BarcodeWriterRouter implements Writer {
    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        // Null hints make the chosen writer use its own defaults.
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) throws WriterException {
        Writer encoder;
        // A fresh writer is built on every call, so no encoder state carries over between
        // requests.
        switch (format) {
            case EAN_8:
                encoder = new EAN8Writer();
                break;
            case EAN_13:
                encoder = new EAN13Writer();
                break;
            case UPC_A:
                encoder = new UPCAWriter();
                break;
            case UPC_E:
                encoder = new UPCEWriter();
                break;
            case QR_CODE:
                encoder = new QRCodeWriter();
                break;
            case CODABAR:
                encoder = new CodaBarWriter();
                break;
            case CODE_39:
                encoder = new Code39Writer();
                break;
            case CODE_93:
                encoder = new Code93Writer();
                break;
            case CODE_128:
                encoder = new Code128Writer();
                break;
            case ITF:
                encoder = new ITFWriter();
                break;
            case PDF_417:
                encoder = new PDF417Writer();
                break;
            case DATA_MATRIX:
                encoder = new DataMatrixWriter();
                break;
            case AZTEC:
                encoder = new AztecWriter();
                break;
            // Any BarcodeFormat value not listed above is rejected here, before any writer runs.
            default:
                throw new IllegalArgumentException("No encoder available for format " + format);
        }

        // The format is passed on again because each ZXing writer checks that it matches its own
        // format and throws IllegalArgumentException otherwise.
        return encoder.encode(contents, format, width, height, hints);
    }
}
