/*
 * Holds template bytes in a private field that starts null and has no Java setter.
 */
package com.melnelor.fphal;

/** 
* @ClassName: FingerPrintTemplateResult 
*/
public final class FingerPrintTemplateResult {
	private byte[] mTemplateData;
	
	FingerPrintTemplateResult() {
		mTemplateData = null;
	}
	
	public byte[] GetTemplateData() {
		return mTemplateData;
	}

}
