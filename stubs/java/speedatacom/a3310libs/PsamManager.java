/*
 * Stand-in for the vendor's PSAM module (speedatacom a3310libs) with its SAM card in slot 1; the
 * device can't be had here. The SAM answers the commands that com.melnelor.smartcard.KtpElCard
 * sends, from the keys sam.* of the file named by the system property ktp.card (stubs.KtpCardFile),
 * which is read again at each power-on.
 */
package speedatacom.a3310libs;

import android.content.Context;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Properties;

import speedatacom.a3310libs.inf.IPsam;
import stubs.KtpCardFile;

public class PsamManager implements IPsam {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final PsamManager instance = new PsamManager();

    /** Set by initDev, cleared by releaseDev: the module answers only in between. */
    private boolean ready = false;
    /** The SAM card's values while it is powered, else null. */
    private Properties sam = null;

    public static IPsam getPsamIntance() {
        return instance;
    }

    @Override
    public void initDev(Context context) throws IOException {
        ready = true;
    }

    @Override
    public void resetDev() throws IOException {
    }

    @Override
    public byte[] PsamPower(PowerType type) {
        sam = null;
        if (!ready || type != PowerType.Psam1) {
            return null;
        }
        Properties values = KtpCardFile.load();
        if (values == null || values.getProperty("sam.atr") == null) {
            return null;
        }
        sam = values;
        return HEX.parseHex(sam.getProperty("sam.atr"));
    }

    @Override
    public byte[] WriteCmd(byte[] apdu, PowerType type) {
        if (sam == null || type != PowerType.Psam1 || apdu.length < 5) {
            return null;
        }
        String cmd = HEX.formatHex(apdu);
        String data = cmd.substring(10);
        String ins = cmd.substring(0, 4);
        if (ins.equals("00F0")) {
            // The block is the SAM id written twice, XORed byte by byte with the SAM key.
            byte[] token = HEX.parseHex(sam.getProperty("sam.id") + sam.getProperty("sam.id"));
            byte[] key = HEX.parseHex(sam.getProperty("sam.key"));
            for (int i = 0; i < key.length; i++) {
                token[i] ^= key[i];
            }
            return HEX.parseHex(data.equals(HEX.formatHex(token)) ? "9000" : "6982");
        } else if (ins.equals("00F7")) {
            return HEX.parseHex("000000000000000000" + sam.getProperty("sam.uid") + "9000");
        } else if (ins.equals("00FF") || ins.equals("00FA") || ins.equals("00F2")) {
            return HEX.parseHex("9000");
        } else if (ins.equals("00F1")) {
            // The card's cryptogram: SHA-256 of the data, then the data's last 8 bytes (the card's
            // challenge).
            return HEX.parseHex(sha256(data) + data.substring(data.length() - 16) + "9000");
        } else if (ins.equals("00F3")) {
            // Wrap: the carried APDU with CLA 0C.
            return HEX.parseHex("0C" + data.substring(2) + "9000");
        } else if (ins.equals("00F4")) {
            // Unwrap: the carried card answer.
            return HEX.parseHex(data + "9000");
        }
        return HEX.parseHex("6D00");
    }

    @Override
    public void releaseDev() throws IOException {
        sam = null;
        ready = false;
    }

    private static String sha256(String hex) {
        try {
            return HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(HEX.parseHex(hex)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
