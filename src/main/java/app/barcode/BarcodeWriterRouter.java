package app.barcode;

import aztec.AztecWriter;
import common.BitMatrix;
import datamatrix.DataMatrixWriter;
import linear.CodabarWriter;
import linear.Code128Writer;
import linear.Code39Writer;
import linear.Code93Writer;
import linear.Ean13Writer;
import linear.Ean8Writer;
import linear.ItfWriter;
import linear.UpcAWriter;
import linear.UpcEWriter;
import pdf417.Pdf417Writer;
import qrcode.QrCodeWriter;

import java.util.Map;

public final class BarcodeWriterRouter implements BarcodeWriter {
    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) throws WriterException {
        BarcodeWriter encoder;
        switch (format) {
            case EAN_8:
                encoder = new Ean8Writer();
                break;
            case EAN_13:
                encoder = new Ean13Writer();
                break;
            case UPC_A:
                encoder = new UpcAWriter();
                break;
            case UPC_E:
                encoder = new UpcEWriter();
                break;
            case QR_CODE:
                encoder = new QrCodeWriter();
                break;
            case CODABAR:
                encoder = new CodabarWriter();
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
                encoder = new ItfWriter();
                break;
            case PDF_417:
                encoder = new Pdf417Writer();
                break;
            case DATA_MATRIX:
                encoder = new DataMatrixWriter();
                break;
            case AZTEC:
                encoder = new AztecWriter();
                break;
            default:
                throw new IllegalArgumentException("No encoder available for format " + format);
        }

        return encoder.encode(contents, format, width, height, hints);
    }
}
