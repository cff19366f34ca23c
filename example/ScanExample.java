/*
 * Connects to the decoder, waits up to five seconds for one read, then prints the data with its
 * AIM identifier and symbology ID, or the status's error message, and disconnects.
 */
import com.quarevel.barcode.Decoder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Scans the image that engine.image names, as an Android app would (see README).
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
	@Test
	public void scan() {
		Decoder decoder = new Decoder();
		decoder.connectToDecoder();
		int status = decoder.waitForDecode(5000);
		if (status == 0) {
			System.out.println(decoder.getDecodeData() + " (AIM ID ]" + (char) decoder.getAimID()
					+ (char) decoder.getAimModifier() + ", symbology " + decoder.getCodeID() + ")");
		} else {
			System.out.println(decoder.getErrorMessage(status));
		}
		decoder.disconnectFromDecoder();
	}
}
