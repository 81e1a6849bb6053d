/*
 * Opens the control file once, in the constructor (which truncates it), and writes each command as
 * text: prefix, pin, a space, then value, with no line ending. For example, MTGpioOut(94, 0)
 * writes "-wdout94 0". MTGpioClose ends the stream.
 */
package com.melnelor.fphal;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes mtgpio commands to the MediaTek GPIO control file.
 */
public class DeviceControl {
	private FileOutputStream mGpioFile;

	public DeviceControl(String path) throws IOException {
		mGpioFile = new FileOutputStream(path);
	}

	public void MTGpioDir(int pin, int dir) throws IOException {
		mGpioFile.write(("-wdir" + pin + " " + dir).getBytes());
	}

	public void MTGpioOut(int pin, int value) throws IOException {
		mGpioFile.write(("-wdout" + pin + " " + value).getBytes());
	}

	public void MTGpioClose() throws IOException {
		mGpioFile.close();
	}
}
