/*
 * Wraps a PsamCard for the contact SAM and a CpuCardNative for the contactless card behind one
 * lazily built shared instance, logging every APDU sent to and received from either device. The
 * power-on methods open the devices, the transmit methods exchange hex command strings, and the
 * close methods shut the devices down.
 */
package com.melnelor.smartcard;

import android.content.Context;
import android.util.Log;

import com.melnelor.cpu.CpuCardNative;
import com.melnelor.psam.PsamCard;
import com.melnelor.utils.AppLogger;

public class SmartCardManager {
    private static SmartCardManager instance;

    private PsamCard psamReader;
    private CpuCardNative cpuReader;
    private boolean initialized = false;

    public static SmartCardManager getInstance() {
        if (instance == null) {
            synchronized (SmartCardManager.class) {
                if (instance == null) {
                    instance = new SmartCardManager();
                }
            }
        }
        return instance;
    }

    private SmartCardManager() {
        psamReader = new PsamCard();
        cpuReader = new CpuCardNative();
    }

    public void initPsam(Context context) {
        psamReader.initDevice(context);
    }

    /**
     * Returns the PSAM ATR only when open succeeds; otherwise it returns null.
     */
    public String powerOnPsam(String inData, CardProtocol cp) {
        String result = null;
        if (psamReader.open()) {
            result = psamReader.getAtr();
        }

        return result;
    }

    public void closePsam() {
        psamReader.close();
    }

    public String transmitToPsam(String hexCmd, CardProtocol cp) {
        String resp = null;
        AppLogger.logApdu("APDU", "MC -> SAM", hexCmd);
        resp = psamReader.transceive(hexCmd);
        AppLogger.logApdu("APDU", "MC <- SAM", resp);

        return resp;
    }

    public boolean powerOnPicc(String inData, CardProtocol cp) {
        boolean result = false;

        if (cpuReader.initDevice() == 0 ) {
            // The single & evaluates both calls, so openDevice runs even when searchCard returns
            // false; the result is true only if both succeed, and only after initDevice returns 0.
            result = cpuReader.searchCard()&cpuReader.openDevice();
        }
        return result;
    }

    public void closePicc() {
        Log.e("SmartCard" , "Deselect picc card and close device");
        // Deselects the card before closing the device.
        cpuReader.deselect();
        cpuReader.closeDevice();
    }

    public String transmitToKtp(String cmd, CardProtocol cp) {
        String result = null;
        AppLogger.logApdu("APDU", "MC -> KTP-el", cmd);

        // This command is answered locally with the card serial followed by 9000, the ISO 7816
        // success status word; every other command goes to the card as hex.
        if (cmd.equals("FFCA000000")) {
            result = cpuReader.getCardSerial() + "9000";
        }
        else {
            result = cpuReader.execHexCommand(cmd);
        }

        AppLogger.logApdu("APDU", "MC <- KTP-el", result);

        return result;
    }
}
