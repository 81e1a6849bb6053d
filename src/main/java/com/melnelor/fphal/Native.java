/*
 * Loads eight native libraries, in this fixed order, the first time the class is used; if any one
 * is missing, loading throws and no native method can be called. The declared entry points take
 * the Java handle objects, and some take result objects for the native side to fill in. Each
 * returns an int status, and callers treat zero as success.
 */
package com.melnelor.fphal;

/** 
* @ClassName: Native 
*/
class Native {
	static {
		System.loadLibrary("dpfr6");
		System.loadLibrary("dpfr7");
		System.loadLibrary("dpfj");
		System.loadLibrary("dpuvc");
		System.loadLibrary("dpfpdd5000");
		System.loadLibrary("dpfpdd");
		System.loadLibrary("fphal");
		System.loadLibrary("fphal_jni");
	}

	// reader methods
	public static native int OpenReader(FingerPrintReaderHandle readHnd);
	public static native int CloseReader(FingerPrintReaderHandle readHnd);
	public static native int CaptureFinger(FingerPrintReaderHandle readHnd, FingerPrintCaptureResult result);
	public static native int CancelCapture(FingerPrintReaderHandle readHnd);
	
	// engine methods
	public static native int OpenEngine(FingerPrintEngineHandle engHnd);
	public static native int CloseEngine(FingerPrintEngineHandle engHnd);
	public static native int CreateTemplate(FingerPrintEngineHandle engHnd, byte[] imageData, int width, int height, byte[] templateOut);
	public static native int MatchTemplate(FingerPrintEngineHandle engHnd, byte[] imageTemplate, byte[] cardTemplate, FingerPrintMatchResult matchResult);

}
