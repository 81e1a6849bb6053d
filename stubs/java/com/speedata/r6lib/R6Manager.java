/*
 * Stand-in for the vendor's contactless reader (speedata r6lib) with a KTP-el card on it; the
 * device can't be had here. The card answers the commands that com.melnelor.smartcard.KtpElCard
 * sends, from the keys card.* of the file named by the system property ktp.card
 * (stubs.KtpCardFile), which is read again at each card search.
 */
package com.speedata.r6lib;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Properties;

import stubs.KtpCardFile;

public class R6Manager implements IR6Manager {

    public enum CardType { CPUA }

    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final R6Manager instance = new R6Manager();

    private final SecureRandom random = new SecureRandom();
    /** The card's values while it is in the field, else null. */
    private Properties card = null;
    /** The selected EF's content (hex), or null. */
    private String selected = null;

    public static IR6Manager getInstance(CardType type) {
        return instance;
    }

    @Override
    public int InitDevice() {
        return 0;
    }

    @Override
    public byte[] SearchCard() {
        card = KtpCardFile.load();
        selected = null;
        if (card == null || card.getProperty("card.serial") == null) {
            card = null;
            return null;
        }
        return HEX.parseHex(card.getProperty("card.serial"));
    }

    @Override
    public byte[] ReadCard() {
        return (card == null) ? null : HEX.parseHex(card.getProperty("card.serial"));
    }

    @Override
    public byte[] ExecCmdInput(byte[] apdu) {
        if (card == null) {
            return null;
        }
        return HEX.parseHex(answer(HEX.formatHex(apdu)));
    }

    private String answer(String cmd) {
        if (cmd.startsWith("0C")) {
            // Secure messaging: the inner command's data and status word, then 9000.
            return answer("00" + cmd.substring(2)) + "9000";
        }
        if (cmd.startsWith("00A4000002") && cmd.length() == 14) {
            String id = cmd.substring(10);
            selected = card.getProperty("card." + id);
            return (id.equals("7F0A") || selected != null) ? "9000" : "6A82";
        }
        if (cmd.startsWith("00B0") && cmd.length() == 10) {
            if (selected == null) {
                return "6986";
            }
            int offset = Integer.parseInt(cmd.substring(4, 8), 16) * 2;
            int end = offset + Integer.parseInt(cmd.substring(8), 16) * 2;
            if (offset >= selected.length()) {
                return "6B00";
            }
            return selected.substring(offset, Math.min(end, selected.length())) + "9000";
        }
        if (cmd.equals("0084000008")) {
            return HEX.formatHex(randomBytes(8)) + "9000";
        }
        if (cmd.startsWith("0082000028") && cmd.length() == 90) {
            return HEX.formatHex(randomBytes(40)) + "9000";
        }
        return "6D00";
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    @Override
    public void Deselect() {
        selected = null;
    }

    @Override
    public void ReleaseDevice() {
        card = null;
        selected = null;
    }
}
