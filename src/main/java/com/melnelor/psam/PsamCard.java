/*
 * Wraps the static PsamNative calls as a card object whose cached ATR doubles as the open flag.
 * Open powers on once and caches the ATR, close releases the device and clears it, and transceive
 * is inherited.
 */
package com.melnelor.psam;

import android.content.Context;
import android.util.Log;

import com.melnelor.icc.ApduTransceiver;
import com.melnelor.utils.HexCodec;

public class PsamCard extends ApduTransceiver {

    private String     atr      = null;

    public int initDevice(Context context){
        return PsamNative.initDevice(context);
    }

    /**
     * Open card
     * @return true if succeeded
     */
    public boolean open() {
        // If the card is already open, this returns true without powering on again.
        if(atr == null){
            byte[] data = PsamNative.powerOn();
            if(data == null) {
                Log.e("PsamCard", "Error open PSAM device");
                return false;
            }
            atr = HexCodec.bytesToHex(data);
        }

        return true;
    }

    /**
     * Close card
     */
    public void close() {
        // Closing an unopened card does nothing, and clearing atr lets the next open power on
        // again.
        if(atr != null){
            PsamNative.releaseDevice();
            atr = null;
        }
    }

    public String getAtr() {
        return atr;
    }
}
