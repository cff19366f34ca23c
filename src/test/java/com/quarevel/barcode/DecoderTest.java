/*
 * Drives Decoder under Robolectric against generated images: connectTo draws ZXing-encoded
 * barcodes into a white PNG, points the engine.image system property at it and connects. Each test
 * then checks status codes, read data, log output or copied pixels. Statuses are compared as plain
 * numbers, with 0 meaning success.
 */
package com.quarevel.barcode;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DecoderTest {
	private static final String QR_TEXT = "quarevel qr", CODE_TEXT = "CODE-128";
	/**
	 * Symbology IDs here are ZXing BarcodeFormat ordinals, so a Code 128 read must report this
	 * number as its code ID.
	 */
	private static final int CODE_128 = BarcodeFormat.CODE_128.ordinal();

	/**
	 * JUnit builds a new instance for each test, so each test gets its own Decoder, but the
	 * engine.image system property outlives the test.
	 */
	private final Decoder decoder = new Decoder();

	/** Points engine.image at a white image with the codes side by side at its top, and connects. */
	private BufferedImage connectTo(int width, int height, BitMatrix... codes) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0xFFFFFF);
		int left = 0;
		for (BitMatrix code : codes) {
			for (int x = 0; x < code.getWidth(); x++) {
				for (int y = 0; y < code.getHeight(); y++) {
					if (code.get(x, y)) image.setRGB(left + x, y, 0);
				}
			}
			// Codes sit side by side from the top edge: after a 160-wide QR code, a 200-wide Code
			// 128 spans x 160 to 359, which is why those tests use 360-wide images.
			left += code.getWidth();
		}
		File file = File.createTempFile("frame", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		System.setProperty("engine.image", file.getPath());
		decoder.connectToDecoder();
		return image;
	}

	private static BitMatrix qr() throws Exception {
		return new QRCodeWriter().encode(QR_TEXT, BarcodeFormat.QR_CODE, 160, 160);
	}

	private static BitMatrix code128() throws Exception {
		return new Code128Writer().encode(CODE_TEXT, BarcodeFormat.CODE_128, 200, 80);
	}

	/**
	 * Builds a region of the source image as an ARGB Bitmap, the reference that copied frames are
	 * compared with.
	 */
	private static Bitmap bitmap(BufferedImage image, int x, int y, int width, int height) {
		return Bitmap.createBitmap(image.getRGB(x, y, width, height, null, 0, width), width, height, Bitmap.Config.ARGB_8888);
	}

	private static void assertCode128Read(String data, byte[] bytes, int length, byte codeID, byte aimID) {
		assertEquals(CODE_TEXT, data);
		assertArrayEquals(CODE_TEXT.getBytes(StandardCharsets.UTF_8), bytes);
		assertEquals(CODE_TEXT.length(), length);
		assertEquals(CODE_128, codeID);
		assertEquals('C', aimID);
	}

	@Test
	public void connectsAndDisconnects() {
		// Before connecting, even a zero-timeout wait fails as not connected, and after
		// disconnecting, setProperty is refused with status 1.
		assertEquals("not connected", decoder.getErrorMessage(decoder.waitForDecode(0)));
		assertEquals(0, decoder.connectToDecoder());
		assertEquals(0, decoder.disconnectFromDecoder());
		assertEquals(1, decoder.setProperty(1, 1));
	}

	@Test
	public void reportsEngineInformation() throws Exception {
		connectTo(320, 240);
		ImagerProperties properties = new ImagerProperties();
		decoder.getImagerProperties(properties);
		assertEquals(320, properties.width);
		assertEquals(240, properties.height);
		assertEquals(8, properties.bitsPerPixel);
		assertEquals(320, decoder.getImageWidth());
		assertEquals(240, decoder.getImageHeight());
	}

	@Test
	public void readsOnlyWhatSymbologySettingsAllow() throws Exception {
		connectTo(200, 80, code128());
		decoder.disableSymbology(CODE_128);
		// Disabling Code 128 filters out the only barcode in the image, so the wait ends in status
		// 2.
		assertEquals(2, decoder.waitForDecode(200));
		decoder.enableSymbology(CODE_128);
		assertEquals(0, decoder.waitForDecode(200));
		SymbologyConfig config = new SymbologyConfig();
		config.symbologyID = CODE_128;
		decoder.getSymbologyConfig(config, false);
		// A maxLength of 7, one below the length of CODE_TEXT, makes the read too long, so nothing
		// is read again.
		config.maxLength = CODE_TEXT.length() - 1;
		assertEquals(0, decoder.setSymbologyConfig(config));
		assertEquals(2, decoder.waitForDecode(200));
		// Passing true asks for the default settings rather than the current ones, and the default
		// maxLength is the message limit.
		decoder.getSymbologyConfig(config, true);
		assertEquals(decoder.getMaxMessageLength(), config.maxLength);
		assertEquals(4, decoder.enableSymbology(-1));
	}

	@Test
	public void keepsSettingsAndStopsAtTheAttemptLimit() throws Exception {
		connectTo(200, 100);
		decoder.setProperty(7, 42);
		assertEquals(42, decoder.getProperty(7));
		decoder.setDecodeAttemptLimit(1);
		long start = System.currentTimeMillis();
		// The image is blank, so a single permitted attempt ends the wait long before its
		// 10-second timeout.
		assertEquals(2, decoder.waitForDecode(10000));
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void decodesOnlyInsideTheCenteringWindow() throws Exception {
		connectTo(400, 80, code128());
		CenteringWindowLimits limits = new CenteringWindowLimits();
		decoder.getCenteringWindowLimits(limits);
		// The limits are the last column and row, counted inclusively: 399 and 79 for a 400x80
		// frame.
		assertEquals(399, limits.lowerRightXMax);
		assertEquals(79, limits.lowerRightYMax);
		CenteringWindow window = new CenteringWindow();
		window.upperLeftX = 200;
		window.lowerRightX = 400;
		window.lowerRightY = 79;
		// x 400 is one past the last column, so this window is refused with status 4.
		assertEquals(4, decoder.setDecodeCenteringWindow(window));
		window.lowerRightX = 399;
		decoder.setDecodeCenteringWindow(window);
		decoder.enableDecodeCenteringWindow(true);
		// The window covers x 200 to 399 and misses the Code 128 at x 0 to 199, so nothing is
		// read.
		assertEquals(2, decoder.waitForDecode(200));
		decoder.enableDecodeCenteringWindow(false);
		assertEquals(0, decoder.waitForDecode(200));
	}

	@Test
	public void decodesEveryBarcodeInTheImage() throws Exception {
		connectTo(360, 160, qr(), code128());
		assertEquals(0, decoder.waitForDecode(5000));
		assertCode128Read(decoder.getDecodeData(), decoder.getBarcodeByteData(), decoder.getLength(), decoder.getCodeID(), decoder.getAimID());
		// Every read, the QR code included, must be logged under the tag Decoder.java with its
		// text as the message.
		assertTrue(ShadowLog.getLogsForTag("Decoder.java").stream().anyMatch(log -> log.msg.equals(QR_TEXT)));
		assertTrue(ShadowLog.getLogsForTag("Decoder.java").stream().anyMatch(log -> log.msg.equals(CODE_TEXT)));
	}

	@Test
	public void fillsTheDecodeResult() throws Exception {
		connectTo(360, 160, qr(), code128());
		DecodeResult result = new DecodeResult();
		assertEquals(0, decoder.waitForDecodeTwo(5000, result));
		assertCode128Read(result.barcodeData, result.byteBarcodeData, result.length, result.codeID, result.aimID);
		// waitForDecodeTwo writes into the caller's result, and this read's AIM modifier must be
		// '0'.
		assertEquals('0', result.aimModifier);
	}

	@Test
	public void cancelEndsTheWaitAndOnlyThatWait() throws Exception {
		connectTo(200, 100);
		// A cancel sent from another thread 300 ms in must end a 10-second wait with status 3.
		Executors.newSingleThreadScheduledExecutor().schedule(decoder::cancelDecode, 300, TimeUnit.MILLISECONDS);
		long start = System.currentTimeMillis();
		assertEquals(3, decoder.waitForDecode(10000));
		assertTrue(System.currentTimeMillis() - start < 5000);
		// The cancel does not carry over: the next wait runs its full 100 ms and reads nothing.
		assertEquals(2, decoder.waitForDecode(100));
	}

	@Test
	public void copiesFramesAndImages() throws Exception {
		BufferedImage image = connectTo(160, 160, qr());
		Bitmap bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
		assertEquals(0, decoder.getSingleFrame(bitmap));
		assertTrue(bitmap.sameAs(bitmap(image, 0, 0, 160, 160)));
		// Preview frames are refused with status 6 until startScanning is called, while
		// getSingleFrame works without scanning.
		assertEquals(6, decoder.getPreviewFrame(bitmap));
		decoder.startScanning();
		assertEquals(0, decoder.getPreviewFrame(bitmap));
		ImageAttributes attributes = new ImageAttributes();
		// The last image holds one byte per pixel, 160 * 160 = 25600, and its size is written into
		// attributes.
		assertEquals(160 * 160, decoder.getLastImage(attributes).length);
		assertEquals(160, attributes.width);
		assertEquals(160, attributes.height);
		IQImagingProperties region = new IQImagingProperties();
		region.x = 10;
		region.y = 20;
		region.width = 30;
		region.height = 40;
		Bitmap part = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
		assertEquals(0, decoder.getIQImage(region, part));
		assertTrue(part.sameAs(bitmap(image, 10, 20, 30, 40)));
	}
}
