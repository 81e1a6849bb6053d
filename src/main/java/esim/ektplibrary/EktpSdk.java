package esim.ektplibrary;

import android.content.Context;

import com.melnelor.fingerprint.FingerPrintManager;
import com.melnelor.smartcard.KtpCardReader;
import com.melnelor.smartcard.KtpElCard;

import java.util.List;

/**
 * Static facade. Call order is EktpEstablishContext, then EktpSetAttrib, then EktpReadCardStepOne,
 * then EktpReadCardStepTwo. Step two is only called when step one's index-0 entry is empty.
 */
public class EktpSdk {

    /**
     * EktpEstablishContext( )
     * <p>
     * Description: Init ektp reader
     */

    public static void EktpEstablishContext(Context ctx) {
        // The same init is also re-run by KtpCardReader after any failed read step.
        KtpElCard cardReaderHub = KtpElCard.getInstance();
        cardReaderHub.init(ctx);
    }

    /**
     * int EktpSetAttrib( )
     * <p>
     * Description: Set samid and samkey
     * <p>
     * Params:
     * <p>
     * samId
     * 16 Byte hexa-decimal number (32 characters)
     * samKey
     * 32 Byte hexa-decimal number (64 characters)
     * <p>
     * Return value:
     * <p>
     * 0 - Success
     * -1 - Failed
     */

    public static int EktpSetAttrib(String samId, String samKey) {
        // Returns -1 for wrong lengths. A null samId or samKey throws instead of returning -1.
        KtpCardReader ktpCardReader = KtpCardReader.getInstance();
        return ktpCardReader.setAttrib(samId, samKey);
    }

    /**
     * Index 0 of the result is empty on success and holds the error text otherwise. On failure the
     * readers are already closed.
     */
    public static List EktpReadCardStepOne(Context context) {
        KtpCardReader ktpCardReader = KtpCardReader.getInstance();
        return ktpCardReader.readCardStepOne(context);
    }

    /**
     * Only valid right after a successful step one. The card data from step one is discarded
     * afterwards, whatever the outcome.
     */
    public static List EktpReadCardStepTwo(Context context) {
        KtpCardReader ktpCardReader = KtpCardReader.getInstance();
        return ktpCardReader.readCardStepTwo(context);
    }

    /**
     * byte[] EktpCaptureFingerPrint( )
     * <p>
     * Description: Take one image
     * <p>
     * Return value:
     * The captured image was return in byte[]
     */

    public static byte[] EktpCaptureFingerPrint() {
        FingerPrintManager fingerPrintManager = FingerPrintManager.getInstance();
        return fingerPrintManager.captureImage();
    }

    /**
     * boolean EktpMatchFingerPrint( )
     * <p>
     * Description: match the templatedata and captured image
     * Params:
     * <p>
     * template
     * the template data in byte[]
     * capture
     * the latest captured image in byte[]
     * <p>
     * Return value:
     * true - the templatedata and captured image match
     * false - the templatedata and captured image not match
     */

    public static boolean EktpMatchFingerPrint(byte[] template, byte[] capture) {
        FingerPrintManager fingerPrintManager = FingerPrintManager.getInstance();
        return fingerPrintManager.matchTemplate(capture, template);
    }

    /**
     * boolean EktpMatchCaptureFingers( )
     * <p>
     * Description: match the prev capured images and latest capture image
     * Params:
     * <p>
     * prev
     * the previous captured image
     * capture
     * the latest captured image
     * <p>
     * Return value:
     * true - two images match
     * false - two images not match
     */

    public static boolean EktpMatchCaptureFingers(byte[] prev, byte[] capture) {
        FingerPrintManager fingerPrintManager = FingerPrintManager.getInstance();
        return fingerPrintManager.matchRawImage(prev, capture);
    }
}
