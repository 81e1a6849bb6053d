/*
 * Holds one comparison's outcome; the engine sets mSuccess, the score and flag have no Java
 * setter.
 */
package com.melnelor.fphal;

/** 
* @ClassName: FingerPrintMatchResult 
*/
public final class FingerPrintMatchResult {
	public boolean mSuccess;
	private int mScore;
	private boolean mMatch;

	FingerPrintMatchResult() {
		mSuccess = false;
		// The maximum int stays as the score unless the native match fills it in.
		mScore = Integer.MAX_VALUE;
		mMatch = false;
	}
	
	public int GetScore() {
		return mScore;
	}
	
	public boolean IsMatch() {
		return mMatch;
	}

}
