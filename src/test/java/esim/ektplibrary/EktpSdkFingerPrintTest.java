/*
 * Tests EktpSdk's fingerprint capture and matching using a PGM image file named by fphal.image.
 * Capture returns the image's pixel bytes without the header. To present a different finger, a
 * test writes an inverted copy to a temporary file and repoints the property, and the after-method
 * restores the path read at class load. The card-matching tests also rely on the ktp.card data
 * through EktpSdkCardTest.sampleCard, because they have no setup of their own. The mtgpio pin file
 * receives the sensor commands, and one test reads it to see the last command written.
 */
package esim.ektplibrary;

import android.content.Context;

import com.melnelor.fingerprint.FingerPrintManager;
import com.melnelor.utils.HexCodec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The fingerprint jobs on the stand-in reader and engine (stubs/native), with the image that the
 * system property fphal.image names (the sample stubs/finger.pgm). Runs under stubs/with-gpio.
 */
@RunWith(RobolectricTestRunner.class)
public class EktpSdkFingerPrintTest {

    private static final String IMAGE = System.getProperty("fphal.image");
    /** Length of the sample's PGM header, "P5\n256 320\n255\n". */
    private static final int HEADER = 15;

    @After
    public void useSampleImage() {
        System.setProperty("fphal.image", IMAGE);
    }

    /** Puts the sample image with its grey levels inverted on the sensor: another finger. */
    private void useOtherFinger() throws IOException {
        byte[] image = Files.readAllBytes(Paths.get(IMAGE));
        for (int i = HEADER; i < image.length; i++) {
            // ~ flips every bit, so grey level g becomes 255 - g; for example, 10 becomes 245. The
            // header is left untouched so the copy stays a valid PGM file.
            image[i] = (byte) ~image[i];
        }
        File file = File.createTempFile("finger", ".pgm");
        file.deleteOnExit();
        Files.write(file.toPath(), image);
        System.setProperty("fphal.image", file.getPath());
    }

    @Test
    public void captureGivesTheImageAndPowersTheSensorOff() throws IOException {
        byte[] image = Files.readAllBytes(Paths.get(IMAGE));
        assertArrayEquals(Arrays.copyOfRange(image, HEADER, image.length), EktpSdk.EktpCaptureFingerPrint());
        // The pin file holds only the last command written: pin 94's output set to 0.
        assertEquals("-wdout94 0", new String(Files.readAllBytes(Paths.get("/sys/class/misc/mtgpio/pin"))));

        // A path that does not exist makes capture return null rather than throw.
        System.setProperty("fphal.image", IMAGE + ".missing");
        assertNull(EktpSdk.EktpCaptureFingerPrint());
    }

    @Test
    public void captureMatchesOnlyTheCardsRightFinger() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Properties card = EktpSdkCardTest.sampleCard();
        // This class has no setup method, so this test opens the context and sets the SAM id and
        // key itself before reading.
        EktpSdk.EktpEstablishContext(context);
        EktpSdk.EktpSetAttrib(card.getProperty("sam.id"), card.getProperty("sam.key"));
        assertEquals("", EktpSdk.EktpReadCardStepOne(context).get(0));
        List fingers = EktpSdk.EktpReadCardStepTwo(context);

        byte[] capture = EktpSdk.EktpCaptureFingerPrint();
        // Step two's element 1 is the 6FF4 right finger and element 2 is the 6FF5 file. Their hex
        // is decoded to bytes for the matcher.
        assertTrue(EktpSdk.EktpMatchFingerPrint(HexCodec.hexToBytes((String) fingers.get(1)), capture));
        assertFalse(EktpSdk.EktpMatchFingerPrint(HexCodec.hexToBytes((String) fingers.get(2)), capture));
    }

    @Test
    public void twoCapturesMatchOnlyWhenOfTheSameFinger() throws IOException {
        byte[] first = EktpSdk.EktpCaptureFingerPrint();
        // Two captures of the same unchanged image count as the same finger.
        assertTrue(EktpSdk.EktpMatchCaptureFingers(first, EktpSdk.EktpCaptureFingerPrint()));

        useOtherFinger();
        assertFalse(EktpSdk.EktpMatchCaptureFingers(first, EktpSdk.EktpCaptureFingerPrint()));
    }

    @Test
    public void captureMatchesWhenTheReaderFirstOpensAtCapture() throws Exception {
        // Closing the reader first and clearing the static instance by reflection makes the next
        // getInstance build a new manager.
        FingerPrintManager.getInstance().closeReader();
        Field instance = FingerPrintManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Path pin = Paths.get("/sys/class/misc/mtgpio/pin");
        // Replacing the pin file with a directory makes opening it for writing throw, so the new
        // manager's reader fails to open.
        Files.delete(pin);
        Files.createDirectory(pin);
        FingerPrintManager.getInstance(); // the sensor can't be powered: its reader fails to open
        // Restoring the pin as an empty file lets the later capture power the sensor and open the
        // reader itself.
        Files.delete(pin);
        Files.createFile(pin);

        // substring(4) drops the length prefix, as EktpSdkCardTest.content does.
        String rightFinger = EktpSdkCardTest.sampleCard().getProperty("card.6FF4").substring(4);
        assertTrue(EktpSdk.EktpMatchFingerPrint(HexCodec.hexToBytes(rightFinger), EktpSdk.EktpCaptureFingerPrint()));
    }
}
