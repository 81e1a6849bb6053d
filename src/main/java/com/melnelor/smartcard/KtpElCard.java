/*
 * Runs the KTP-el reading protocol between a contactless card and a PSAM, both reached through the
 * SmartCardManager singleton. Commands to either side go through sendCommand or sendContactless,
 * which strip a 9000 status word and return null on any other outcome, so callers test only for
 * null. connect derives the card's ATR and UID. authenticate and authenticateCard exchange data
 * between PSAM and card, and configureSam sends fixed PSAM commands. Files 1, 3, 4 and 5 are read
 * through sendSecureMessage, which routes each card command through the PSAM; file 2 is read in
 * plain over the card path. The class does not check the order in which callers use these steps.
 */
package com.melnelor.smartcard;

import android.content.Context;
import android.util.Log;

import com.melnelor.utils.AppLogger;
import com.melnelor.utils.HexCodec;

public class KtpElCard {

    /**
     * Created lazily by getInstance. Because the constructor is private, all callers share this
     * one object along with its UID and timing state.
     */
    private static KtpElCard instance = null;
    /**
     * Set by connect to the 16-hex-digit UID it derives.
     */
    private String cardUid = "";
    /**
     * Set by readPsamUid.
     */
    private String psamUid = "";
    /**
     * Start and end times of the latest command, written by both sendCommand and sendContactless.
     */
    private long startMillis;
    private long endMillis;
    /**
     * Running totals of time spent on card and PSAM commands; they are only ever incremented.
     */
    private long totalContactlessMillis;
    private long totalCommandMillis;

    private KtpElCard() {

    }

    public static KtpElCard getInstance() {
        if (instance == null) {
            synchronized (KtpElCard.class) {
                if (instance == null)
                    instance = new KtpElCard();
            }
        }

        return instance;
    }

    public void init(final Context context){
        SmartCardManager.getInstance().initPsam(context);
    }

    /**
     * Check null APDU response.
     */
    private boolean isNullResponse(String resp) {
        if (resp == null) {
            return true;
        }
        return false;
    }

    /**
     * Check valid APDU response.
     */
    private boolean isValidResponse(String resp) {
        // Requires at least four hex digits, the two-byte status word; the status value itself is
        // checked by stripStatusWord.
        if (isNullResponse(resp)) {
            Log.e("EKTP", "null response APDU");
            return false;
        }

        final int SW_LENGTH = 4;

        if (resp.length() < SW_LENGTH) {
            Log.e("EKTP", "Invalid response APDU length (" + resp + ")");
            return false;
        }

        return true;
    }

    /**
     * Extract actual response data without SW from APDU response
     */
    private String stripStatusWord(String resp) {
        if (!isValidResponse(resp)) {
            return null;
        }

        // The status word is the last four hex digits, and only 9000 is accepted. For example,
        // "6A829000" gives "6A82", while "6A82" alone gives null.
        final String SW_SUCCESS = "9000";

        int len = resp.length();
        String sw = resp.substring(len - 4, len);

        if (!sw.equals(SW_SUCCESS)) {
            Log.e("EKTP", "Invalid response APDU msg (" + resp + ")");
            return null;
        }

        return resp.substring(0, len - 4);
    }

    /**
     * Extract file content following the 2-byte length field.
     */
    private String stripLengthPrefix(String filedata, int length) {
        // length is the content length plus the two length bytes, so content ends at 4 +
        // 2*(length-2) hex digits. Example: header 0010 gives length 18 and end 36, so hex digits
        // 4 to 35 (16 bytes) are returned and anything after them is dropped.
        int end = 4 + (2 * (length - 2));
        if (filedata.length() < end) {
            Log.e("EKTP", "Invalid file data length (" + filedata.length() + ")");
            return null;
        }
        return filedata.substring(4, end);
    }

    /**
     * Send APDU to PSAM
     */
    private String sendCommand(String apdu) {
        Log.e("EKTP","sendCommand = " + apdu);
        String resp;

        // Elapsed time, including the transmit, is added to totalCommandMillis; the raw response
        // is logged before its status word is checked.
        startMillis = System.currentTimeMillis();
        resp = SmartCardManager.getInstance().transmitToPsam(apdu, CardProtocol.T1);
        Log.e("EKTP","sendCommand result = " + resp);
        endMillis = System.currentTimeMillis();
        totalCommandMillis += endMillis - startMillis;

        // Returns the data without its status word, or null on a null, short or non-9000 response.
        return stripStatusWord(resp);
    }

    /**
     * Send APDU to KTP contactless
     */
    private String sendContactless(String apdu) {
        String resp;

        // Same as sendCommand, but on the card path and timed into totalContactlessMillis.
        startMillis = System.currentTimeMillis();
        resp = SmartCardManager.getInstance().transmitToKtp(apdu, CardProtocol.T1);
        endMillis = System.currentTimeMillis();
        totalContactlessMillis += endMillis - startMillis;

        return stripStatusWord(resp);
    }

    /**
     * Send APDU to KTP  ---> SAM.
     */
    private String sendSecureMessage(String apdu) {
        // Makes three round trips. The plain APDU becomes the data of a 00F3 command to the PSAM;
        // the PSAM's reply is sent to the card unchanged; the card's reply becomes the data of a
        // 00F4 command back to the PSAM. Lc is the byte count in two hex digits, so
        // "00A40000026FF1" (14 hex digits) gives Lc 07, and a wrapped command is expected to fit
        // in 255 bytes.
        String resp;
        String cmd = "";

        // Ek
        cmd = "00F30000" +
                String.format("%02X", apdu.length() / 2) +
                apdu;

        resp = sendCommand(cmd);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendCommand (" + cmd + ")");
            return null;
        }

        Log.e("EKTP","EK()");

        // SAM Decrypt
        String ek = resp;
        // The PSAM's stripped reply is itself the command for the card.
        resp = sendContactless(ek);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendCommandContactless (" + ek + ")");
            return null;
        }
        Log.e("EKTP","SAM Decrypt(Ek())");

        cmd = "00F40000" +
                String.format("%02X", resp.length() / 2) +
                resp;

        resp = sendCommand(cmd);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendCommand (" + cmd + ")");
            return null;
        }

        return stripStatusWord(resp);
    }

    /**
     * Returns the ATR from the Card Control file followed by the 16-hex-digit UID, and stores the
     * UID in cardUid. It returns null if power-on, any select or read fails, or the data is too
     * short.
     */
    public String connect(String readerName) {
        String resp;
        String cmd;
        String atr = null, uid = null;
        Log.e("EKTP","Connect KTP-el");

        //Open Ktp card
        if(!SmartCardManager.getInstance().powerOnPicc(readerName, CardProtocol.T1)){
            Log.e("EKTP", "Error connecting contactless card, probably no card found");
            return null;
        }

        Log.e("EKTP","Select DF KTP-el");
        // Select DF KTP-el
        cmd = "00A40000027F0A";

        resp = sendContactless(cmd);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendCommandContactless(" + cmd + ")");
            return null;
        }

        // Get UID
        if (uid == null) {

            Log.e("EKTP", "Get UID Type B");
            // Get UID Type B
            cmd = "00DF000000";

            // A failed Type B query is not fatal: the empty response forces the Type A fallback
            // below.
            resp = sendContactless(cmd);
            if (isNullResponse(resp)) {
                Log.e("EKTP", "WARNNINGS: failed to sendCommandContactless(" + cmd + ")");
                resp = "";
            }

            // Type B is accepted when it yields at least 8 bytes, and its last 8 bytes become the
            // UID.
            if (resp.length() < 16) {

                Log.e("EKTP", "Get UID Type A");
                // Get UID Type A
                cmd = "FFCA000000";

                resp = sendContactless(cmd);
                if (isNullResponse(resp)) {
                    Log.e("EKTP", "Failed to sendCommandContactless(" + cmd + ")");
                    return null;
                }

                if (resp.length() < 14) {
                    Log.e("EKTP", "Invalid UID response (" + resp + ")");
                    return null;
                }
                // Type A needs at least 7 bytes. Its first 7 bytes get 80 in front so both
                // branches give 16 hex digits, so 04A1B2C3D4E5F6 becomes 8004A1B2C3D4E5F6.
                uid = "80" + resp.substring(0, 14);
            } else {
                uid = resp.substring(resp.length() - 16, resp.length());
            }

        }

        cardUid = uid;

        Log.d("EKTP", "CardUID=" + cardUid);

        // Select EF Card Control file
        cmd = "00A40000026FF0";
        Log.e("EKTP", "Select EF Card Control");
        resp = sendContactless(cmd);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendCommandContactless(" + cmd + ")");
            return null;
        }

        // Read Card Control file
        cmd = "00B0000036";
        Log.e("EKTP", "Read Card Control");
        resp = sendContactless(cmd);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendCommandContactless(" + cmd + ")");
            return null;
        }
        if (resp.length() < 4) {
            Log.e("EKTP", "Invalid Card Control data (" + resp + ")");
            return null;
        }
        // The first two bytes give the ATR length in bytes, doubled to count hex digits. For
        // example, 0012 means 18 bytes, so hex digits 4 to 39 are taken.
        int atrLen = Integer.parseInt(resp.substring(0, 4), 16) * 2;
        if (resp.length() < 4 + atrLen) {
            Log.e("EKTP", "Invalid Card Control data (" + resp + ")");
            return null;
        }
        atr = resp.substring(4, 4 + atrLen);
        // The result is the ATR hex followed by the 16 UID digits.
        atr = atr + uid;

        AppLogger.logMessage( "KTP-el --> ATRKTP " + atr + " | UIDKTP " + uid +" | True");

        return atr;
    }

    public void powerOff() {
        SmartCardManager.getInstance().closePicc();
    }

    public String powerOnPsam(String readerName){
        return SmartCardManager.getInstance().powerOnPsam(readerName, CardProtocol.T1);
    }

    public void closeReader(){
        SmartCardManager.getInstance().closePsam();
    }

    /**
     * Get the PSAM UID.
     */
    public String readPsamUid() {

        String apdu;
        String resp;
        String uid;
        AppLogger.logApdu("APDU", "", "Get the PSAM UID");
        try {
            // The first 9 bytes (18 hex digits) of the stripped reply are skipped, and the rest is
            // the UID. A shorter reply throws inside the try and yields null, as does any other
            // exception.
            apdu = "00F7000000";
            resp = sendCommand(apdu);

            if (isNullResponse(resp)) {
                Log.e("EKTP", "Failed to sendCommand (" + apdu + ")");
                return null;
            }

            uid = resp.substring(18, resp.length());
            psamUid = uid;
            return uid;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Authenticate with the SAM id and key.
     */
    public boolean authenticate(String samId, String samKey) {
        boolean result = false;

        String resp;
        String cmd;

        // The SAM id is doubled and XORed byte by byte with the SAM key; bytes past the key length
        // stay zero. The key must not exceed 32 bytes, and the doubled id must be at least as long
        // as the key.
        String dBlock = samId + samId;

        byte[] bDoubledSamId = HexCodec.hexToBytes(dBlock);
        byte[] bSamKey = HexCodec.hexToBytes(samKey);

        // Fixed at 32 bytes to match Lc 0x20 in the command, whatever the key length.
        byte[] bAuthenBlock = new byte[32];
        for (int i = 0; i < bSamKey.length; i++) {
            bAuthenBlock[i] = (byte) (bDoubledSamId[i] ^ bSamKey[i]);
        }

        String dAuthenBlock = HexCodec.bytesToHex(bAuthenBlock);

        cmd = "00F0000020" +
                dAuthenBlock.replace("-", "");

        resp = sendCommand(cmd);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendCommand (" + cmd + ")");
            return false;
        }

        // Any 9000 reply counts as success; the reply data is not inspected.
        result = true;

        return result;
    }

    /**
     * Authenticate the card, actively or not.
     */
    public boolean authenticateCard(String secDataBlock, Boolean active) {

        // Order matters. First the PSAM gets 00FF, then the card gives a fresh challenge. The PSAM
        // builds a command from the data plus the challenge, the card runs it, and the card's
        // answer goes back to the PSAM. A null active throws NullPointerException when unboxed.
        String cmd = "";
        String resp = "";

        cmd = "00FF000000";

        resp = sendCommand(cmd);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendCommand (" + cmd + ")");
            return false;
        }

        // Get challenge from the card
        cmd = "0084000008";

        resp = sendContactless(cmd);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendCommandContactless (" + cmd + ")");
            return false;
        }

        // The 8-byte challenge is appended, so a 16-byte data block becomes 24 bytes and Lc below
        // is 18.
        secDataBlock = secDataBlock + resp;

        // P2 is 00 for active authentication and 01 otherwise; the rest of the command is
        // identical.
        if (active)
            cmd = "00F10000" +
                    String.format("%02X", secDataBlock.length() / 2) +
                    secDataBlock;
        else
            cmd = "00F10001" +
                    String.format("%02X", secDataBlock.length() / 2) +
                    secDataBlock;

        resp = sendCommand(cmd);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendCommand (" + cmd + ")");
            return false;
        }

        // Lc is fixed at 0x28, so the PSAM's reply is sent to the card as 40 bytes of data.
        cmd = "0082000028";

        cmd += resp;

        resp = sendContactless(cmd);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendCommandContactless (" + cmd + ")");
            return false;
        }

        // The card's reply goes back to the PSAM under the same fixed Lc of 0x28.
        cmd = "00F2000028" +
                resp;

        resp = sendCommand(cmd);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendCommand (" + cmd + ")");
            return false;
        }

        // Success only means that all four exchanges returned 9000; no reply data is compared.
        return true;
    }

    /**
     * Configure SAM 0
     */
    private boolean configureSam0() {
        String cmd = "";
        String resp = "";

        // Differs from configureSam2 and configureSam5 only in P1 (00, 02 and 05), and sends no
        // data.
        cmd = "00FA000000";

        resp = sendCommand(cmd);
        if (isNullResponse(resp)) {
            Log.e("EKTP", cmd + " failed");
            return false;
        }

        return true;
    }

    /**
     * Configure SAM 2
     */
    private boolean configureSam2() {
        String cmd = "";
        String resp = "";

        cmd = "00FA020000";

        resp = sendCommand(cmd);
        if (isNullResponse(resp)) {
            Log.e("EKTP", cmd + " failed");
            return false;
        }

        return true;
    }

    /**
     * Configure SAM 5
     */
    private boolean configureSam5() {
        String cmd = "";
        String resp = "";

        cmd = "00FA050000";

        resp = sendCommand(cmd);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendCommand (" + cmd + ")");
            return false;
        }

        return true;
    }

    /**
     * Configure SAM.
     */
    public boolean configureSam() {

        // Steps run in the order 0, 5, 2 and stop at the first failure, so later steps are not
        // sent.
        if (!configureSam0())
            return false;
        if (!configureSam5())
            return false;
        if (!configureSam2())
            return false;

        return true;
    }

    /**
     * Read KTP-el File1.
     */
    public String readFile1() {
        String apdu;
        String resp;
        String stripped;

        // The select and every read go through sendSecureMessage, so each one costs three
        // exchanges.
        apdu = "00A40000026FF1";
        resp = sendSecureMessage(apdu);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendSecureMessaging (" + apdu + ")");
            return null;
        }

        // The first read fetches 8 bytes from offset 0, and its first two bytes hold the content
        // length.
        int datalen = 0x08; //data load will start at 8th byte position
        apdu = "00B00000" +
                String.format("%02X", datalen);

        resp = sendSecureMessage(apdu);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendSecureMessaging (" + apdu + ")");
            return null;
        }

        if (resp.length() < 4) {
            Log.e("EKTP", "Invalid file header (" + resp + ")");
            return null;
        }
        // length is the content plus the two length bytes, that is, the total number of bytes to
        // read from offset 0.
        int length = Integer.parseInt(resp.substring(0, 4), 16) + 2;
        String filedata = resp;

        // read the rest in blocks of 0xD0 bytes
        for (int i = 8; i < length; i = i + 0xD0) {
            // Reads continue from offset 8 in blocks of 0xD0 bytes, with the last block cut to
            // what remains. Example: header 0100 gives length 258, read as 0xD0 bytes at 0008 and
            // then 0x2A bytes at 00D8, for 8 + 208 + 42 = 258 bytes.
            if ((i + 0xD0) > length) //len remain
            {
                apdu = "00B0" +
                        String.format("%04X", i) +
                        String.format("%02X", length - i);
            } else {
                apdu = "00B0" +
                        String.format("%04X", i) +
                        String.format("%02X", 0xD0);
            }

            resp = sendSecureMessage(apdu);
            if (isNullResponse(resp)) {
                Log.e("EKTP", "Failed to sendSecureMessaging (" + apdu + ")");
                return null;
            }
            filedata += resp;
        }

        // Drops the length bytes and anything past the declared content, and gives null if fewer
        // bytes arrived.
        stripped = stripLengthPrefix(filedata, length);
        return stripped;
    }

    /**
     * Read KTP-el File2.
     */
    public String readFile2()
    {
        String apdu;
        String resp;

        apdu = "00A40000026FF2";

        // File 2 goes over the plain card path, not through the PSAM, and only its select is
        // retried once.
        if(isNullResponse(resp = sendContactless(apdu)))
        {
            Log.e("EKTP", "Failed to sendCommandless (" + apdu + ") first time");
            //Select again
            if(isNullResponse(resp = sendContactless(apdu)))
            {
                Log.e("EKTP", "Failed to sendCommandless (" + apdu + ") second time");
                return null;
            }
        }

        int datalen = 0x08; //data load will start at 8th byte position
        apdu = "00B00000" +
                String.format("%02X", datalen);

        if(isNullResponse(resp = sendContactless(apdu)))
        {
            Log.e("EKTP", "Failed to sendCommandless (" + apdu + ")");
            return null;
        }

        if (resp.length() < 4) {
            Log.e("EKTP", "Invalid file header (" + resp + ")");
            return null;
        }
        // Uses the same length rule and block loop as readFile1.
        int length = Integer.parseInt(resp.substring(0, 4), 16) + 2;
        String filedata = resp;

        // read the rest in blocks of 0xD0 bytes
        for (int i = 8; i < length; i = i + 0xD0) {
            if ((i + 0xD0) > length) //len remain
            {
                apdu = "00B0" +
                        String.format("%04X", i) +
                        String.format("%02X", length - i);
            } else {
                apdu = "00B0" +
                        String.format("%04X", i) +
                        String.format("%02X", 0xD0);
            }

            resp = sendContactless(apdu);
            if (isNullResponse(resp)) {
                Log.e("EKTP", "Failed to sendCommandless (" + apdu + ")");
                return null;
            }
            filedata += resp;
        }

        //return stripped
        String stripped = stripLengthPrefix(filedata, length);
        return stripped;
    }

    /**
     * Read KTP-el File3.
     */
    public String readFile3() {
        String apdu;
        String resp;
        String stripped;

        apdu = "00A40000026FF3";

        resp = sendSecureMessage(apdu);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendSecureMessaging (" + apdu + ")");
            return null;
        }

        int datalen = 0x08; //data load will start at 8th byte position
        apdu = "00B00000" +
                String.format("%02X", datalen);

        resp = sendSecureMessage(apdu);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendSecureMessaging (" + apdu + ")");
            return null;
        }

        if (resp.length() < 4) {
            Log.e("EKTP", "Invalid file header (" + resp + ")");
            return null;
        }
        int length = Integer.parseInt(resp.substring(0, 4), 16) + 2;
        String filedata = resp;

        // read the rest in blocks of 0xD0 bytes
        for (int i = 8; i < length; i = i + 0xD0) {
            // Unlike readFile1, this branch also runs when the block ends exactly at length, and
            // its size is rounded up to a multiple of 8. Example: length 258 leaves 42 bytes at
            // offset 216, rounded up to 48 (0x30); stripLengthPrefix then trims the extra bytes.
            if ((i + 0xD0) >= length) //len remain
            {
                int remain_len = length - i;
                //8 byte alignment
                while ((remain_len % 8) != 0)
                    remain_len++;

                apdu = "00B0" +
                        String.format("%04X", i) +
                        String.format("%02X", remain_len);
            } else {
                apdu = "00B0" +
                        String.format("%04X", i) +
                        String.format("%02X", 0xD0);
            }

            resp = sendSecureMessage(apdu);
            if (isNullResponse(resp)) {
                Log.e("EKTP", "Failed to sendSecureMessaging (" + apdu + ")");
                return null;
            }
            filedata += resp;
        }

        // A header under 0007 gives a length of 8 or less, so the loop never runs and only the
        // first 8 bytes are stripped.
        stripped = stripLengthPrefix(filedata, length);

        return stripped;
    }

    /**
     * Read KTP-el File4.
     */
    public String readFile4() {
        String apdu;
        String resp;
        String stripped = "";

        //F4 files
        String contentSecure = "";
        apdu = "00A40000026FF4";

        resp = sendSecureMessage(apdu);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendSecureMessaging (" + apdu + ")");
            return null;
        }

        int datalen = 0x08; //data load will start at 8th byte position
        apdu = "00B00000" +
                String.format("%02X", datalen);

        resp = sendSecureMessage(apdu);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendSecureMessaging (" + apdu + ")");
            return null;
        }

        if (resp.length() < 4) {
            Log.e("EKTP", "Invalid file header (" + resp + ")");
            return null;
        }
        int length = Integer.parseInt(resp.substring(0, 4), 16) + 2;
        String filedata = resp;

        // read the rest in blocks of 0xD0 bytes
        for (int i = 8; i < length; i = i + 0xD0) {
            // Uses the same rounding to a multiple of 8 as readFile3.
            if ((i + 0xD0) >= length) //len remain
            {
                int remain_len = length - i;
                //8 byte alignment
                while ((remain_len % 8) != 0)
                    remain_len++;

                apdu = "00B0" +
                        String.format("%04X", i) +
                        String.format("%02X", remain_len);
            } else {
                apdu = "00B0" +
                        String.format("%04X", i) +
                        String.format("%02X", 0xD0);
            }

            resp = sendSecureMessage(apdu);
            if (isNullResponse(resp)) {
                Log.e("EKTP", "Failed to sendSecureMessaging (" + apdu + ")");
                return null;
            }
            filedata += resp;
        }

        // A header of 0008 (length 10) returns an empty string without stripping. Any other length
        // is stripped, giving null if too little data arrived.
        if (length != 10) {
            stripped = stripLengthPrefix(filedata, length);
            if (stripped == null) {
                return null;
            }
            contentSecure = stripped;
        } else {
            contentSecure = "";
        }

        return contentSecure;
    }

    /**
     * Read KTP-el File5.
     */
    public String readFile5() {
        String apdu;
        String resp;
        String stripped = "";

        //F5 files
        String contentSecure = "";
        // Follows the same sequence as readFile4, for file 6FF5.
        apdu = "00A40000026FF5";

        resp = sendSecureMessage(apdu);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendSecureMessaging (" + apdu + ")");
            return null;
        }

        int datalen = 0x08; //data load will start at 8th byte position
        apdu = "00B00000" +
                String.format("%02X", datalen);

        resp = sendSecureMessage(apdu);
        if (isNullResponse(resp)) {
            Log.e("EKTP", "Failed to sendSecureMessaging (" + apdu + ")");
            return null;
        }

        if (resp.length() < 4) {
            Log.e("EKTP", "Invalid file header (" + resp + ")");
            return null;
        }
        int length = Integer.parseInt(resp.substring(0, 4), 16) + 2;
        String filedata = resp;

        // read the rest in blocks of 0xD0 bytes
        for (int i = 8; i < length; i = i + 0xD0) {
            if ((i + 0xD0) >= length) //len remain
            {
                int remain_len = length - i;
                //8 byte alignment
                while ((remain_len % 8) != 0)
                    remain_len++;

                apdu = "00B0" +
                        String.format("%04X", i) +
                        String.format("%02X", remain_len);
            } else {
                apdu = "00B0" +
                        String.format("%04X", i) +
                        String.format("%02X", 0xD0);
            }

            resp = sendSecureMessage(apdu);
            if (isNullResponse(resp)) {
                Log.e("EKTP", "Failed to sendSecureMessaging (" + apdu + ")");
                return null;
            }
            filedata += resp;
        }

        // Follows the same rule as readFile4: a header of 0008 yields an empty string.
        if (length != 10) {
            stripped = stripLengthPrefix(filedata, length);
            if (stripped == null) {
                return null;
            }
            contentSecure = stripped;
        } else {
            contentSecure = "";
        }

        return contentSecure;
    }
}
