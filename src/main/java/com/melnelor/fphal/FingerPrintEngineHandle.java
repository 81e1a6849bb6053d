/*
 * Holds a native matching engine, filled in by Native.OpenEngine, which also decides
 * mTemplateSize. Callers get a buffer of that size from GetTemplateBuffer, and CreateTemplate
 * writes the template into it. MatchTemplate returns a result whose mSuccess is true only when the
 * native call returns zero. The handle is closed explicitly or, when mHandle is nonzero, at
 * finalization.
 */
package com.melnelor.fphal;

/** 
* @ClassName: FingerPrintEngineHandle 
*/
public final class FingerPrintEngineHandle {
	private long	mHandle;
	private int		mTemplateSize;
	private int		mTemplateFormat;
	
	public static final int TEMPLATE_FORMAT_ANSI = 0;
	public static final int TEMPLATE_FORMAT_ISO = 1;
	
	public static final int ENGINE_TYPE_DPFJ = 0;
	public static final int ENGINE_TYPE_INNOVATRICS = 1;

	FingerPrintEngineHandle() {
		mHandle = 0;
		mTemplateSize = 0;
		mTemplateFormat = TEMPLATE_FORMAT_ANSI;
	}
	
	public static FingerPrintEngineHandle OpenEngine(int engineType) {
		FingerPrintEngineHandle engHandle = new FingerPrintEngineHandle();
		// Any nonzero native status discards the new handle and returns null.
		if (Native.OpenEngine(engHandle) != 0)
			return null;
		
		return engHandle;
	}
	
	public static FingerPrintEngineHandle OpenEngine() {
		return OpenEngine(ENGINE_TYPE_DPFJ);
	}
	
	public void CloseEngine() {
		Native.CloseEngine(this);
	}
	
	@Override 
	protected void finalize() {
		if (mHandle != 0)
			Native.CloseEngine(this);
	}
	
	public int GetTemplateSize() {
		return mTemplateSize;
	}
	
	public byte[] GetTemplateBuffer() {
		// Each call allocates a new array; its length is zero unless the native open has set
		// mTemplateSize.
		return new byte[mTemplateSize];
	}
	
	public void SetTemplateFormat(int templateFormat) {
		mTemplateFormat = templateFormat;
	}
	
	public int CreateTemplate(byte[] imageData, int width, int height, byte[] templateOut) {
		return Native.CreateTemplate(this, imageData, width, height, templateOut);
	}
	
	public FingerPrintMatchResult MatchTemplate(byte[] imageTemplate, byte[] cardTemplate) {
		FingerPrintMatchResult matchResult = new FingerPrintMatchResult();
		// Score and match flag come from the native side; mSuccess only records a zero status.
		matchResult.mSuccess = (Native.MatchTemplate(this, imageTemplate, cardTemplate, matchResult) == 0);
		return matchResult;
	}

}
