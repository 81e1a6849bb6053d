/*
 * Wraps one CPU-card reader manager that is shared by every instance and created when the class
 * loads. It opens, initializes, releases and deselects the device, searches for a card and keeps
 * its serial as hex, and sends commands. Commands go either as raw bytes or as hex strings;
 * execHexCommand converts to bytes, delegates to execCommand and hex-encodes the reply, so any
 * null along the way yields null.
 */
package com.melnelor.cpu;

import android.util.Log;

import com.melnelor.icc.ApduTransceiver;
import com.melnelor.utils.HexCodec;
import com.speedata.r6lib.IR6Manager;
import com.speedata.r6lib.R6Manager;

public class CpuCardNative extends ApduTransceiver {
    private static IR6Manager cardManager = R6Manager.getInstance(R6Manager.CardType.CPUA);
    private String cardSerial;

    public boolean openDevice() {
        // A null result from ReadCard is what counts as a failed open, and so does a missing
        // manager.
        if (cardManager == null || cardManager.ReadCard() == null) {
            Log.e("CpuCardNative", "open device fail !");
            return false;
        }
        Log.e("CpuCardNative", "open device success !");
        return true;
    }

    public int initDevice() {
        if (cardManager != null) {
            // Only a return of zero counts as success; any other code, or a missing manager, gives
            // -1.
            int ret = cardManager.InitDevice();
            if (ret == 0) {
                Log.e("CpuCardNative", "init device success !");
                return 0;
            }
            Log.e("CpuCardNative", "init device fail !");
        }
        return -1;
    }

    public void closeDevice() {
        if (cardManager != null) {
            Log.e("CpuCardNative", "close device !");
            cardManager.ReleaseDevice();
        }
    }

    public void deselect() {
        if (cardManager != null) {
            cardManager.Deselect();
        }
    }

    public boolean searchCard() {
        if (cardManager != null) {
            byte[] cardSerialBytes = cardManager.SearchCard();
            // The serial is replaced only when a manager exists, so without one the serial from an
            // earlier search stays and decides the result below.
            cardSerial = HexCodec.bytesToHex(cardSerialBytes);
        }

        // A null serial after conversion is reported as a failed search.
        if (cardSerial == null) {
            Log.e("CpuCardNative", "search card fail !");
            return false;
        } else {
            Log.e("CpuCardNative", "search card success !");
            return true;
        }
    }

    public byte[] execCommand(byte[] commandBytes) {
        if (commandBytes != null && cardManager != null) {
            return cardManager.ExecCmdInput(commandBytes);
        }
        return null;
    }

    public String execHexCommand(String hexCommand) {
        if (hexCommand != null) {
            byte[] commandBytes = HexCodec.hexToBytes(hexCommand);
            if (commandBytes != null) {
                byte[] responseBytes = execCommand(commandBytes);
                if (responseBytes != null) {
                    return HexCodec.bytesToHex(responseBytes);
                }
            }
        }
        return null;
    }

    /**
     * Holds the hex serial from the last search that had a manager, and is null before any such
     * search.
     */
    public String getCardSerial() {
        return cardSerial;
    }

}
