/*
 * Stand-in for the vendor's PSAM module interface (speedatacom a3310libs), which can't be had:
 * only the members that com.melnelor.psam.PsamNative calls.
 */
package speedatacom.a3310libs.inf;

import android.content.Context;

import java.io.IOException;

public interface IPsam {

    enum PowerType { Psam1, Psam2 }

    void initDev(Context context) throws IOException;

    void resetDev() throws IOException;

    /** The ATR of the card in that slot, or null. */
    byte[] PsamPower(PowerType type);

    /** The response APDU, or null. */
    byte[] WriteCmd(byte[] apdu, PowerType type);

    void releaseDev() throws IOException;
}
