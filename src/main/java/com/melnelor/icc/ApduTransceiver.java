package com.melnelor.icc;

import com.melnelor.psam.PsamNative;
import com.melnelor.utils.HexCodec;

public abstract class ApduTransceiver {

    /**
     * Transmit APDU to the opened card
     * @param apdu APDU to be transmitted (hex string)
     * @return response APDU (hex string)
     */
    public String transceive(String apdu) {
        String resp = null;

        // A null APDU, or no answer from PsamNative, yields null; otherwise the reply comes back
        // as a hex string.
        if(apdu != null) {
            byte[] data = PsamNative.transmit(HexCodec.hexToBytes(apdu));
            if(data != null) {
                resp = HexCodec.bytesToHex(data);
            }
        }
        return resp;
    }

}
