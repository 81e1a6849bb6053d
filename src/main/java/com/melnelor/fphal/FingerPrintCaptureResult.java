/*
 * Holds one capture's outcome; the reader sets the success flag, and the score and image have no
 * Java setter.
 */
package com.melnelor.fphal;

/** 
* @ClassName: FingerPrintCaptureResult 
*/
public final class FingerPrintCaptureResult {
	public boolean mSuccess;
	private int	mNfiqScore;
	private byte[] mImageData;
	
	FingerPrintCaptureResult() {
		mSuccess = false;
		// -1 and null stay until the capture call fills them in.
		mNfiqScore = -1;
		mImageData = null;
	}
	
	public int GetNfiqScore() {
		return mNfiqScore;
	}
	
	public byte[] GetImageData() {
		return mImageData;
	}
	
}
