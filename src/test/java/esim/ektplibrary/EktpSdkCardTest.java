/*
 * Tests EktpSdk's card calls against data from a properties file, comparing results with that
 * file's own sam.* and card.* values rather than fixed constants. Before each test, setup reads
 * the file, opens the context and sets the SAM id and key, so every test starts from an accepted
 * configuration. A test that needs another card writes a changed copy to a temporary file and
 * repoints ktp.card. The after-method points the property back at the path captured when the class
 * loaded. SmartCardManager is a singleton, so its state carries from one call to the next.
 */
package esim.ektplibrary;

import android.content.Context;

import com.melnelor.smartcard.CardProtocol;
import com.melnelor.smartcard.SmartCardManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The card jobs on the stand-ins of the PSAM module and the contactless reader, fed by the card
 * file that the system property ktp.card names (the sample stubs/ktp-card.properties).
 */
@RunWith(RobolectricTestRunner.class)
public class EktpSdkCardTest {

    /**
     * Read once at class load, because useCard overwrites the property and useSampleCard needs the
     * first path to restore it.
     */
    private static final String SAMPLE = System.getProperty("ktp.card");

    private final Context context = RuntimeEnvironment.getApplication();
    private final SmartCardManager manager = SmartCardManager.getInstance();
    private Properties card;

    /**
     * Package-private and static so EktpSdkFingerPrintTest can reuse it. The file is read afresh
     * on every call, so each caller gets its own Properties to change.
     */
    static Properties sampleCard() throws IOException {
        Properties card = new Properties();
        try (InputStream in = new FileInputStream(SAMPLE)) {
            card.load(in);
        }
        return card;
    }

    @Before
    public void establishContext() throws IOException {
        card = sampleCard();
        EktpSdk.EktpEstablishContext(context);
        // 0 is the success code; wrong lengths give -1, as
        // setAttribTakesOnlyA32And64CharacterValue shows.
        assertEquals(0, EktpSdk.EktpSetAttrib(card.getProperty("sam.id"), card.getProperty("sam.key")));
    }

    @After
    public void useSampleCard() {
        System.setProperty("ktp.card", SAMPLE);
    }

    /** The content of a card file, without its length prefix. */
    private String content(String file) {
        // Each card.* value starts with 4 hex characters of length. For example,
        // "00080102030405060708" gives "0102030405060708", which is 8 bytes.
        return card.getProperty("card." + file).substring(4);
    }

    /** Puts the sample card with one key changed (removed for null) on the reader. */
    private void useCard(String key, String value) throws IOException {
        Properties changed = sampleCard();
        if (value == null) {
            changed.remove(key);
        } else {
            changed.setProperty(key, value);
        }
        // The file is removed only when the JVM exits, not after each test.
        File file = File.createTempFile("ktp-card", ".properties");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            changed.store(out, null);
        }
        // The card data is read again at each card search and PSAM power-on, so the changed file
        // takes effect at the next read.
        System.setProperty("ktp.card", file.getPath());
    }

    @Test
    public void establishContextMakesAReleasedPsamAnswerAgain() {
        String atr = card.getProperty("sam.atr");
        assertEquals(atr, manager.powerOnPsam(null, CardProtocol.T1));
        // Once the PSAM is closed it stays silent, and powering it on gives null until
        // EktpEstablishContext initialises it again.
        manager.closePsam();
        assertNull(manager.powerOnPsam(null, CardProtocol.T1));

        EktpSdk.EktpEstablishContext(context);
        assertEquals(atr, manager.powerOnPsam(null, CardProtocol.T1));
    }

    @Test
    public void setAttribTakesOnlyA32And64CharacterValue() {
        String samId = card.getProperty("sam.id");
        String samKey = card.getProperty("sam.key");
        // The id must be 32 hex characters and the key 64. Adding "00" makes 34 and dropping two
        // makes 62, and both are refused with -1.
        assertEquals(-1, EktpSdk.EktpSetAttrib(samId + "00", samKey));
        assertEquals(-1, EktpSdk.EktpSetAttrib(samId, samKey.substring(2)));
    }

    /** Step two always follows a successful step one, as the app calls them. */
    @Test
    public void stepOneReadsPhotoAndDemographicThenStepTwoFingersAndSignature() {
        // Each step returns a status text first, which is empty on success, followed by the file
        // contents in this order. On failure the list holds only the status text.
        assertEquals(Arrays.asList("", content("6FF2"), content("6FF1")), EktpSdk.EktpReadCardStepOne(context));
        assertEquals(Arrays.asList("", content("6FF4"), content("6FF5"), content("6FF3")),
                EktpSdk.EktpReadCardStepTwo(context));
    }

    @Test
    public void rawApdusReachPsamAndCard() {
        assertEquals(card.getProperty("sam.atr"), manager.powerOnPsam(null, CardProtocol.T1));
        // The SAM answers 00F7 with nine zero bytes, then its uid, then status 9000.
        assertEquals("000000000000000000" + card.getProperty("sam.uid") + "9000",
                manager.transmitToPsam("00F7000000", CardProtocol.T1));

        assertTrue(manager.powerOnPicc(null, CardProtocol.T1));
        // FFCA000000 returns the serial of the card in the field.
        assertEquals(card.getProperty("card.serial") + "9000", manager.transmitToKtp("FFCA000000", CardProtocol.T1));
        // 00A4 with P1P2 0000, length 02 and data 6FF1 selects EF 6FF1 by its id.
        assertEquals("9000", manager.transmitToKtp("00A40000026FF1", CardProtocol.T1));
        // Reading 4 bytes from offset 0 gives 8 hex characters of the stored value. Here they
        // include its 4-character length prefix, unlike content().
        assertEquals(card.getProperty("card.6FF1").substring(0, 8) + "9000",
                manager.transmitToKtp("00B0000004", CardProtocol.T1));
        // 6A82 is the status for a file that is not found; 6FF9 is not among the card's keys.
        assertEquals("6A82", manager.transmitToKtp("00A40000026FF9", CardProtocol.T1));
        manager.closePicc();
        // Once closePicc has run, transmitting to the card gives null.
        assertNull(manager.transmitToKtp("00B0000004", CardProtocol.T1));
    }

    @Test
    public void noCardOnTheReaderFailsToOpen() throws IOException {
        // With no card.serial key the card search finds nothing, so step one stops at opening the
        // reader.
        useCard("card.serial", null);
        assertEquals(Collections.singletonList("Open Rfid fail"), EktpSdk.EktpReadCardStepOne(context));
    }

    @Test
    public void aSamKeyThatDoesNotMatchFailsTheSamAuthentication() {
        String samKey = card.getProperty("sam.key");
        // Moving the first byte to the end keeps the key at 64 characters, so setAttrib still
        // accepts it, but authentication against the SAM fails.
        assertEquals(0, EktpSdk.EktpSetAttrib(card.getProperty("sam.id"), samKey.substring(2) + samKey.substring(0, 2)));
        assertEquals(Collections.singletonList("Auth sam config fail"), EktpSdk.EktpReadCardStepOne(context));
    }

    @Test
    public void aRightFingerFileOfLengthEightReadsAsEmpty() throws IOException {
        // The length prefix 0008 with 8 bytes of data makes the right-finger file hold 8 bytes.
        useCard("card.6FF4", "00080102030405060708");
        // Step one must succeed before step two can run.
        assertEquals("", EktpSdk.EktpReadCardStepOne(context).get(0));
        List stepTwo = EktpSdk.EktpReadCardStepTwo(context);
        // Only the second element, the 6FF4 file, comes back empty; the other files read as usual.
        assertEquals(Arrays.asList("", "", content("6FF5"), content("6FF3")), stepTwo);
    }
}
