/*
 * Runs the app's sequence once and prints each result instead of asserting. It opens the context
 * and sets the SAM id and key, reads step one, and reads step two only when step one's status is
 * empty. It then captures a finger, matches it against step two's right finger, and matches it
 * against a second capture. The SAM id and key come from ktp.samId and ktp.samKey when those are
 * set, otherwise from the defaults below.
 */
package esim.ektplibrary;

import android.content.Context;

import com.melnelor.utils.HexCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Uses the library as an app does: reads the card that -Dktp.card names and matches the finger
 * that -Dfphal.image names, printing each result. Not run by the default test run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

    @Test
    public void readCardAndMatchFinger() {
        Context context = RuntimeEnvironment.getApplication();
        String samId = System.getProperty("ktp.samId", "00112233445566778899AABBCCDDEEFF");
        String samKey = System.getProperty("ktp.samKey",
                "0F1E2D3C4B5A69788796A5B4C3D2E1F00123456789ABCDEFFEDCBA9876543210");

        EktpSdk.EktpEstablishContext(context);
        System.out.println("EktpSetAttrib: " + EktpSdk.EktpSetAttrib(samId, samKey));
        List stepOne = EktpSdk.EktpReadCardStepOne(context);
        System.out.println("EktpReadCardStepOne: " + stepOne);
        List stepTwo = null;
        // An empty first element means step one succeeded, which is the condition for reading step
        // two.
        if (((String) stepOne.get(0)).isEmpty()) {
            stepTwo = EktpSdk.EktpReadCardStepTwo(context);
            System.out.println("EktpReadCardStepTwo: " + stepTwo);
        }

        byte[] capture = EktpSdk.EktpCaptureFingerPrint();
        System.out.println("EktpCaptureFingerPrint: " + (capture == null ? "null" : capture.length + " bytes"));
        // The size check skips matching when step two's list holds only its status text.
        if (stepTwo != null && stepTwo.size() > 1) {
            // Element 1 is the right-finger file, as hex text, decoded here to bytes.
            byte[] rightFinger = HexCodec.hexToBytes((String) stepTwo.get(1));
            System.out.println("EktpMatchFingerPrint (right finger): " + EktpSdk.EktpMatchFingerPrint(rightFinger, capture));
        }
        // A second capture of the same finger should match the first; with the same image both
        // captures are of one finger.
        byte[] second = EktpSdk.EktpCaptureFingerPrint();
        System.out.println("EktpMatchCaptureFingers: " + EktpSdk.EktpMatchCaptureFingers(capture, second));
    }
}
