package components.common.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Renders text as a QR code image with black modules on a white background, and can write it as
 * PNG to a file or a stream.
 */
public class QRCode {
	public static BufferedImage generateQr(String datacontent) throws Exception {

		int qrSize = 250;

		Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// Character Encoding
		hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// One module of quiet zone keeps the image compact; the writer still scales the code to
		// fill the requested size.
		hintMap.put(EncodeHintType.MARGIN, 1);
		// Error Correction level - from L to H, error correcting capability
		// increases
		hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

		/*
		 * BitMatrix is a rectangular matrix of bits
		 */
		BitMatrix bitMatrix = new QRCodeWriter().encode( // Encode data into BitMatrix
				datacontent, // In String Format
				BarcodeFormat.QR_CODE, // Barcode Format
				qrSize, // QR width
				qrSize, // QR Height
				hintMap); // Hint Map - Character Encoding, Margin, Error Correction Level

		// The matrix can come out wider than qrSize if the data needs more modules than 250 pixels
		// hold, so the image takes its size from the matrix.
		int width = bitMatrix.getWidth();

		BufferedImage image = new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB);
		image.createGraphics();

		Graphics2D graphics = (Graphics2D) image.getGraphics();

		// A new RGB image starts black, so it is filled white before the dark modules are drawn.
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, width, width);
		graphics.setColor(Color.BLACK);

		for (int i = 0; i < width; i++) {
			for (int j = 0; j < width; j++) {
				if (bitMatrix.get(i, j)) {
					graphics.fillRect(i, j, 1, 1);
				}
			}
		}
		return image;
	}

	/**
	 * Writes the image as PNG to the given path, replacing any existing file.
	 */
	public static void generateQr(String datacontent, String imagePath) throws Exception {
		ImageIO.write(generateQr(datacontent), "png", new File(imagePath));
	}

	public static void generateQr(String datacontent, OutputStream out) throws Exception {
		ImageIO.write(generateQr(datacontent), "png", out);

	}

}
