/*
 * Drives the PSAM module through one static IPsam instance that every caller shares. initDevice
 * initialises and resets the device. powerOn then picks whichever slot answers and records it in
 * powerType, transmit sends commands to that slot, and releaseDevice closes the device. transmit
 * refuses to send anything until powerOn has succeeded.
 */
package com.melnelor.psam;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import speedatacom.a3310libs.PsamManager;
import speedatacom.a3310libs.inf.IPsam;

public class PsamNative {

    /**
     * Fetched when the class loads; initDevice fetches it again if it is null.
     */
    private static IPsam psamInstance = PsamManager.getPsamIntance();
    /**
     * Holds the slot that last powered on. It stays null until powerOn succeeds, or after both
     * slots fail, and while null transmit returns null.
     */
    private static IPsam.PowerType powerType = null;

    public static int initDevice(Context context)
    {
        try {
            /*Get the instance again if it is missing*/
            if (psamInstance == null) {
                Log.e("PsamNative", "Psam intance is null and get it again!");
                psamInstance = PsamManager.getPsamIntance();
            }
            psamInstance.initDev(context);
            // Returns 0 only when init and reset both finish and the 500 ms wait is not
            // interrupted; an interrupted wait returns -1.
            psamInstance.resetDev();


            /*Wait after power on and reset before using the PSAM module*/
			Thread.sleep(500);
            Log.e("PsamNative", "Psam init device and reset success!");
            return 0;
        } catch (IOException e) {
            Log.e("PsamNative", "Psam init device or reset fail!");
            e.printStackTrace();
            System.exit(0);/*上电或者复位失败,关闭应用进程*/
            /*Close application process because fail when power on and reset*/
        } catch (InterruptedException e) {
            Log.e("PsamNative", "Psam init device thread sleep fail!");
            e.printStackTrace();
        }
        return -1;
    }

    public static byte[] powerOn() {
        /*电量上电后ATR不为空则表示电量上电成功,需要记住上电的电量,传送指令时需要填充电压.*/
        /*ATR不为空则表示电量上电成功,故可以直接退出不必判断后面电压*/
        /*psam power on success when ATR is not empty, So, skip the
             rest if power on success*/
        byte[] temp;
        // Slot 1 is tried first, and slot 2 is tried only if slot 1 gives no ATR.
        if((temp = psamInstance.PsamPower(IPsam.PowerType.Psam1)) != null) {
            powerType = IPsam.PowerType.Psam1;
            Log.e("PsamNative", "Psam open psam1 success!");
            return temp;
        }
        if((temp = psamInstance.PsamPower(IPsam.PowerType.Psam2)) != null) {
            powerType = IPsam.PowerType.Psam2;
            Log.e("PsamNative", "Psam open psam2 success!");
            return temp;
        }
        Log.e("PsamNative", "Psam open psam fail!");
        powerType = null;
        return null;
    }

    public static byte[] transmit(byte[] apdu) {
        if(powerType == null){
            return null;
        }

        // Locks on the class so concurrent callers never interleave WriteCmd calls on the shared
        // instance; any exception from the write yields null.
        synchronized (PsamNative.class){
            try {
                byte[] answer;
                Log.v("PsamNativeClass", psamInstance.getClass().toString());
                if((answer = psamInstance.WriteCmd(apdu, powerType)) != null) {
                    return answer;
                } else{
                    Log.e("PsamNative", "Psam transmit fail!");
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public static void releaseDevice() {
        // A failed release is only logged, and the caller gets no signal of it.
        try {
            psamInstance.releaseDev();
            Log.e("Psam", "close devices success!");
        } catch (IOException e) {
            Log.e("Psam", "close devices fail!");
            e.printStackTrace();
        }
    }
}
