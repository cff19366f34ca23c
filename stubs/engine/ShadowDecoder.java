// Stand-in for the native decoder library and its scan engine, as a Robolectric shadow of Decoder.
// Its imager sees the PNG or JPEG file that the system property engine.image names; ZXing reads the
// barcodes. Lights, exposure and OCR, which no package offers, only accept their settings.
package engine;

import android.graphics.Bitmap;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.quarevel.barcode.*;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import javax.imageio.ImageIO;
import org.robolectric.annotation.*;
import org.robolectric.util.ReflectionHelpers;

@Implements(Decoder.class)
public class ShadowDecoder {
	static final int SUCCESS = 0, NOT_CONNECTED = 1, NO_DECODE = 2, CANCELLED = 3, BAD_PARAMETER = 4, NO_IMAGE = 5, NOT_SCANNING = 6;
	static final String[] MESSAGES = {"success", "not connected", "no barcode decoded", "decode cancelled",
			"bad parameter", "no image", "not scanning"};
	static final int MAX_MESSAGE_LENGTH = 4096;
	static final String REVISION = "stand-in 1";
	static final BarcodeFormat[] SYMBOLOGIES = BarcodeFormat.values();

	@RealObject
	private Decoder decoder;
	private boolean connected, scanning, windowEnabled;
	private BufferedImage frame;
	private Rectangle window;
	private int attemptLimit, lastDecodeTime;
	private DecodeResult last = new DecodeResult();
	private final SymbologyConfig[] symbologies = new SymbologyConfig[SYMBOLOGIES.length];
	private final Map<Integer, Integer> properties = new HashMap<>();

	{
		Arrays.setAll(symbologies, ShadowDecoder::defaults);
	}

	@Implementation
	protected int Connect() {
		connected = true;
		return SUCCESS;
	}

	@Implementation
	protected int Disconnect() {
		if (!connected) return NOT_CONNECTED;
		connected = scanning = false;
		return SUCCESS;
	}

	@Implementation
	protected String GetErrorMessage(int errorCode) {
		return errorCode >= 0 && errorCode < MESSAGES.length ? MESSAGES[errorCode] : "unknown error " + errorCode;
	}

	@Implementation
	protected int GetMaxMessageLength() {
		return MAX_MESSAGE_LENGTH;
	}

	@Implementation
	protected int GetEngineID() {
		return 1;
	}

	@Implementation
	protected int GetEngineType() {
		return 1;
	}

	@Implementation
	protected int GetPSOCMajorRev() {
		return 1;
	}

	@Implementation
	protected int GetPSOCMinorRev() {
		return 1;
	}

	@Implementation
	protected String GetEngineSerialNumber() {
		return "STAND-IN-1";
	}

	@Implementation
	protected String GetAPIRevision() {
		return REVISION;
	}

	@Implementation
	protected String GetDecoderRevision() {
		return REVISION;
	}

	@Implementation
	protected String GetSecondaryDecoderRevision() {
		return REVISION;
	}

	@Implementation
	protected String GetControlLogicRevision() {
		return REVISION;
	}

	@Implementation
	protected String GetDecThreadsRevision() {
		return REVISION;
	}

	@Implementation
	protected String GetScanDriverRevision() {
		return REVISION;
	}

	@Implementation
	protected int GetImageWidth() {
		return takeFrame() == null ? 0 : frame.getWidth();
	}

	@Implementation
	protected int GetImageHeight() {
		return takeFrame() == null ? 0 : frame.getHeight();
	}

	@Implementation
	protected void GetImagerProperties(ImagerProperties imgProp) {
		if (takeFrame() == null) return;
		imgProp.width = frame.getWidth();
		imgProp.height = frame.getHeight();
		imgProp.bitsPerPixel = 8;
	}

	@Implementation
	protected int EnableSymbology(int symbologyID) {
		return setEnabled(symbologyID, true);
	}

	@Implementation
	protected int DisableSymbology(int symbologyID) {
		return setEnabled(symbologyID, false);
	}

	private int setEnabled(int symbologyID, boolean enabled) {
		if (!connected) return NOT_CONNECTED;
		if (!known(symbologyID)) return BAD_PARAMETER;
		symbologies[symbologyID].enabled = enabled;
		return SUCCESS;
	}

	@Implementation
	protected int SetSymbologyDefaults(int symbologyID) {
		return SetSymbologyConfig(defaults(symbologyID));
	}

	@Implementation
	protected int GetSymbologyConfig(SymbologyConfig symConfig, boolean DefaultValues) {
		if (!connected) return NOT_CONNECTED;
		if (!known(symConfig.symbologyID)) return BAD_PARAMETER;
		copy(DefaultValues ? defaults(symConfig.symbologyID) : symbologies[symConfig.symbologyID], symConfig);
		return SUCCESS;
	}

	@Implementation
	protected int SetSymbologyConfig(SymbologyConfig symConfig) {
		if (!connected) return NOT_CONNECTED;
		if (!known(symConfig.symbologyID) || symConfig.minLength < 1 || symConfig.minLength > symConfig.maxLength
				|| symConfig.maxLength > MAX_MESSAGE_LENGTH) return BAD_PARAMETER;
		symbologies[symConfig.symbologyID] = copy(symConfig, new SymbologyConfig());
		return SUCCESS;
	}

	@Implementation
	protected int GetSymbologyMinRange(int symbologyID) {
		return 1;
	}

	@Implementation
	protected int GetSymbologyMaxRange(int symbologyID) {
		return MAX_MESSAGE_LENGTH;
	}

	private static boolean known(int symbologyID) {
		return symbologyID >= 0 && symbologyID < SYMBOLOGIES.length;
	}

	private static SymbologyConfig defaults(int symbologyID) {
		SymbologyConfig config = new SymbologyConfig();
		config.symbologyID = symbologyID;
		config.enabled = true;
		config.minLength = 1;
		config.maxLength = MAX_MESSAGE_LENGTH;
		return config;
	}

	private static SymbologyConfig copy(SymbologyConfig from, SymbologyConfig to) {
		to.symbologyID = from.symbologyID;
		to.enabled = from.enabled;
		to.minLength = from.minLength;
		to.maxLength = from.maxLength;
		return to;
	}

	@Implementation
	protected int SetDecodeAttemptLimit(int limit) {
		if (!connected) return NOT_CONNECTED;
		if (limit < 0) return BAD_PARAMETER;
		attemptLimit = limit;
		return SUCCESS;
	}

	@Implementation
	protected int WaitForDecode(int timeOut) {
		if (!connected) return NOT_CONNECTED;
		long start = System.currentTimeMillis();
		for (int attempt = 1; ; attempt++) {
			if ((int) ReflectionHelpers.getField(decoder, "mMayContinueDoDecode") == 0
					|| (int) ReflectionHelpers.callInstanceMethod(decoder, "KeepGoing") == 0) return CANCELLED;
			BufferedImage image = takeFrame();
			if (image == null) return NO_IMAGE;
			List<DecodeResult> reads = decode(image);
			if (!reads.isEmpty()) {
				for (DecodeResult read : reads) {
					if (!decoder.MultiReadCallback(read.codeID, read.aimID, read.aimModifier, read.length, read.byteBarcodeData)) break;
				}
				last = reads.get(0);
				lastDecodeTime = (int) (System.currentTimeMillis() - start);
				return SUCCESS;
			}
			if (attempt == attemptLimit || System.currentTimeMillis() - start >= timeOut) return NO_DECODE;
			LockSupport.parkNanos(20_000_000);
		}
	}

	@Implementation
	protected int WaitForDecodeTwo(int timeOut, DecodeResult result) {
		int status = WaitForDecode(timeOut);
		if (status == SUCCESS) {
			result.barcodeData = last.barcodeData;
			result.byteBarcodeData = last.byteBarcodeData;
			result.codeID = last.codeID;
			result.aimID = last.aimID;
			result.aimModifier = last.aimModifier;
			result.length = last.length;
		}
		return status;
	}

	/** The barcodes in the frame, or its centering window, that their settings let through. */
	private List<DecodeResult> decode(BufferedImage image) {
		LuminanceSource source = luminance(image);
		if (windowEnabled && window != null) {
			source = source.crop(window.x, window.y, window.width, window.height);
		}
		List<DecodeResult> reads = new ArrayList<>();
		try {
			for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader())
					.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)))) {
				DecodeResult read = new DecodeResult();
				read.barcodeData = result.getText();
				read.byteBarcodeData = read.barcodeData.getBytes(StandardCharsets.UTF_8);
				read.length = read.byteBarcodeData.length;
				read.codeID = (byte) result.getBarcodeFormat().ordinal();
				read.aimID = aim(result, 1);
				read.aimModifier = aim(result, 2);
				SymbologyConfig config = symbologies[read.codeID];
				if (config.enabled && read.length >= config.minLength && read.length <= config.maxLength) {
					reads.add(read);
				}
			}
		} catch (NotFoundException e) {
			// no barcode in this frame
		}
		return reads;
	}

	/** A character of the symbology identifier, such as ]Q1. */
	private static byte aim(Result result, int index) {
		Map<ResultMetadataType, Object> metadata = result.getResultMetadata();
		Object identifier = metadata == null ? null : metadata.get(ResultMetadataType.SYMBOLOGY_IDENTIFIER);
		return identifier == null ? 0 : (byte) identifier.toString().charAt(index);
	}

	@Implementation
	protected byte[] GetBarcodeByteData() {
		return last.byteBarcodeData;
	}

	@Implementation
	protected byte GetBarcodeCodeID() {
		return last.codeID;
	}

	@Implementation
	protected byte GetBarcodeAimID() {
		return last.aimID;
	}

	@Implementation
	protected byte GetBarcodeAimModifier() {
		return last.aimModifier;
	}

	@Implementation
	protected int GetBarcodeLength() {
		return last.length;
	}

	@Implementation
	protected String GetBarcodeData() {
		return last.barcodeData;
	}

	@Implementation
	protected int GetLastDecodeTime() {
		return lastDecodeTime;
	}

	@Implementation
	protected int GetCenteringWindowLimits(CenteringWindowLimits limits) {
		if (!connected) return NOT_CONNECTED;
		BufferedImage image = takeFrame();
		if (image == null) return NO_IMAGE;
		limits.upperLeftXMin = 0;
		limits.upperLeftYMin = 0;
		limits.lowerRightXMax = image.getWidth() - 1;
		limits.lowerRightYMax = image.getHeight() - 1;
		return SUCCESS;
	}

	@Implementation
	protected int SetCenteringWindow(boolean useDefaults, CenteringWindow window) {
		if (!connected) return NOT_CONNECTED;
		BufferedImage image = takeFrame();
		if (image == null) return NO_IMAGE;
		Rectangle area = new Rectangle(window.upperLeftX, window.upperLeftY,
				window.lowerRightX - window.upperLeftX + 1, window.lowerRightY - window.upperLeftY + 1);
		if (area.width < 2 || area.height < 2 || !new Rectangle(image.getWidth(), image.getHeight()).contains(area)) {
			return BAD_PARAMETER;
		}
		this.window = area;
		return SUCCESS;
	}

	@Implementation
	protected int EnableCenteringWindow(boolean enable) {
		if (!connected) return NOT_CONNECTED;
		windowEnabled = enable;
		return SUCCESS;
	}

	@Implementation
	protected int SetProperty(int property, int value) {
		if (!connected) return NOT_CONNECTED;
		properties.put(property, value);
		return SUCCESS;
	}

	@Implementation
	protected int GetProperty(int property) {
		return properties.getOrDefault(property, 0);
	}

	@Implementation
	protected int SetLightsMode(int Mode) {
		return accepted();
	}

	@Implementation
	protected int SetScanMode(int Mode) {
		return accepted();
	}

	@Implementation
	protected int SetExposureMode(int Mode) {
		return accepted();
	}

	@Implementation
	protected int SetExposureSettings(int[] expSettings) {
		return accepted();
	}

	@Implementation
	protected int SetDecodeSearchLimit(int limit) {
		return accepted();
	}

	@Implementation
	protected int SetOCRTemplates(int templates) {
		return accepted();
	}

	@Implementation
	protected int SetOCRUserTemplate(int mode, byte[] template) {
		return accepted();
	}

	@Implementation
	protected int SetOCRMode(int mode) {
		return accepted();
	}

	private int accepted() {
		return connected ? SUCCESS : NOT_CONNECTED;
	}

	@Implementation
	protected int StartScanning() {
		scanning = connected;
		return accepted();
	}

	@Implementation
	protected int StopScanning() {
		scanning = false;
		return accepted();
	}

	@Implementation
	protected int GetSingleFrame(Bitmap bitmap) {
		if (!connected) return NOT_CONNECTED;
		BufferedImage image = takeFrame();
		if (image == null) return NO_IMAGE;
		copy(image, new Rectangle(image.getWidth(), image.getHeight()), bitmap);
		return SUCCESS;
	}

	@Implementation
	protected int GetPreviewFrame(Bitmap bitmap) {
		if (!connected) return NOT_CONNECTED;
		return scanning ? GetSingleFrame(bitmap) : NOT_SCANNING;
	}

	@Implementation
	protected byte[] GetLastImage(ImageAttributes imgAtt) {
		if (frame == null) return null;
		imgAtt.width = frame.getWidth();
		imgAtt.height = frame.getHeight();
		return luminance(frame).getMatrix();
	}

	@Implementation
	protected int GetIQImage(IQImagingProperties IQParams, Bitmap bitmap) {
		if (!connected) return NOT_CONNECTED;
		if (frame == null) return NO_IMAGE;
		Rectangle region = new Rectangle(IQParams.x, IQParams.y, IQParams.width, IQParams.height);
		if (!new Rectangle(frame.getWidth(), frame.getHeight()).contains(region)) return BAD_PARAMETER;
		copy(frame, region, bitmap);
		return SUCCESS;
	}

	private static void copy(BufferedImage image, Rectangle region, Bitmap bitmap) {
		int width = Math.min(region.width, bitmap.getWidth());
		int height = Math.min(region.height, bitmap.getHeight());
		bitmap.setPixels(image.getRGB(region.x, region.y, width, height, null, 0, width), 0, width, 0, 0, width, height);
	}

	private BufferedImage takeFrame() {
		String path = System.getProperty("engine.image");
		try {
			BufferedImage image = path == null ? null : ImageIO.read(new File(path));
			if (image != null) frame = image;
			return image;
		} catch (IOException e) {
			return null;
		}
	}

	private static LuminanceSource luminance(BufferedImage image) {
		int width = image.getWidth(), height = image.getHeight();
		return new RGBLuminanceSource(width, height, image.getRGB(0, 0, width, height, null, 0, width));
	}
}
