/*
 * Round-trips text through QRCode.generateQr and the ZXing reader. One code is written to a PNG
 * file in a temporary folder and one to an in-memory stream, and each image is decoded again to
 * check that the text comes back unchanged.
 */
package components.common.qrcode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QRCodeTest {

	private static String read(BufferedImage image) throws Exception {
		// The luminance source turns the image into grey values, HybridBinarizer turns those into
		// a black-and-white bitmap, and QRCodeReader finds and decodes the code. If no code is
		// found, decode throws, so the test fails with an exception instead of a failed assertion.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText();
	}

	@Test
	void pngFilesAndStreamsDecodeBackToTheText(@TempDir File dir) throws Exception {
		// The text holds query separators, a space and a non-ASCII letter, so characters beyond
		// plain ASCII are carried through the encoding.
		String text = "https://fleet.example/device?id=4711&name=Drucker Süd";
		File png = new File(dir, "qr.png");
		QRCode.generateQr(text, png.getPath());
		assertEquals(text, read(ImageIO.read(png)));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		QRCode.generateQr("short", out);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		// The stream variant is expected to give an image 250 pixels wide.
		assertEquals(250, image.getWidth());
		assertEquals("short", read(image));
	}
}
