/*
 * Holds a native fingerprint reader along with the image size, width, height and dpi that the
 * native open fills in. OpenReader first powers the sensor through a GPIO device and waits one
 * second, then opens it natively, and returns null if either step fails. CloseReader reverses
 * this: a native close, then power off. CaptureFinger and CancelCapture pass the handle to native
 * calls. At finalization the native reader is closed only when mHandle is nonzero.
 */
package com.melnelor.fphal;

import android.util.Log;

import java.io.IOException;

/** 
* @ClassName: FingerPrintReaderHandle 
*/
public final class FingerPrintReaderHandle {
	private long	mHandle;
	private int		mImageSize;
	private int		mImageWidth;
	private int		mImageHeight;
	private int		mImageDpi;
	
	private FingerPrintReaderHandle() {
		mHandle = 0;
		mImageSize = 0;
		mImageWidth = 0;
		mImageHeight = 0;
		mImageDpi = 0;
	}
	
	@Override 
	protected void finalize() {
		if (mHandle != 0)
			Native.CloseReader(this);
	}
	
	public int GetImageSize() {
		return mImageSize;
	}
	
	public int GetImageWidth() {
		return mImageWidth;
	}

	public int GetImageHeight() {
		return mImageHeight;
	}

	public int GetImageDpi() {
		return mImageDpi;
	}

	/**
	 * Builds a new DeviceControl on every call; if that throws, the old or null DevCtrl remains.
	 * Any exception from the pin calls, including a null DevCtrl, then shows up as -1.
	 */
	private static int H03GpioPowerOnOff(boolean Power){
		try {
			DevCtrl = new DeviceControl("/sys/class/misc/mtgpio/pin");
		} catch (IOException e) {
			Log.e("FingerPrint", "Gpio open file fail!");
			e.printStackTrace();
		}

		if(Power == true){
			try {
				// The pin direction is set only when powering on; power off just drives the output
				// low.
				DevCtrl.MTGpioDir(94, 1);
				DevCtrl.MTGpioOut(94, 1);
				DevCtrl.MTGpioClose();
				Log.e("FingerPrint", "Gpio power on success!");
				// The one-second wait comes before success is reported; an interrupted sleep is
				// caught and returns -1.
				Thread.sleep(1000);
				return 0;
			}catch (Exception e){
				Log.e("FingerPrint", "Gpio power fail!");
				return -1;
			}
		} else {
			try {
				DevCtrl.MTGpioOut(94, 0);
				DevCtrl.MTGpioClose();
				Log.e("FingerPrint", "Gpio power off success!");
				return 0;
			}catch (Exception e){
				Log.e("FingerPrint", "Gpio power fail!");
				e.printStackTrace();
			}
			return -1;
		}
	}
	private static DeviceControl DevCtrl = null;
	public static FingerPrintReaderHandle OpenReader() {
		int result = H03GpioPowerOnOff(true);
		if (result < 0) {
			return null;
		}

		FingerPrintReaderHandle readHandle = new FingerPrintReaderHandle();
		
		if (Native.OpenReader(readHandle) != 0) {
            Log.e("FingerPrint", "open fp reader fail !");
            return null;
        }
		
		return readHandle;
	}
	
	public void CloseReader() {
		Native.CloseReader(this);
		
		// The power-off status is ignored, so closing always reports nothing back.
		H03GpioPowerOnOff(false);
	}
	
	public FingerPrintCaptureResult CaptureFinger() {
		FingerPrintCaptureResult result = new FingerPrintCaptureResult();
		int captureRet = Native.CaptureFinger(this, result);
		Log.e("FingerPrint", "capture result = " + captureRet);
		// Only a zero status counts as success; the status is logged either way.
		result.mSuccess = (captureRet == 0);
		return result;
	}
	
	public void CancelCapture() {
		Native.CancelCapture(this);
	}

}
