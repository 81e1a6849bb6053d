/*
 * Gives one shared instance that owns a fingerprint reader and a matching engine, both opened in
 * the constructor. captureImage takes one image and then always closes the reader, so each later
 * capture reopens it and re-reads the image size first. The cached width and height are passed to
 * the engine whenever matchTemplate or matchRawImage turns a raw image into a template.
 * matchTemplate compares that template with one supplied by the caller. It stores the engine's
 * score in matchScore, which is reset to 65535 before each attempt.
 */
package com.melnelor.fingerprint;

import android.util.Log;

import com.melnelor.fphal.FingerPrintCaptureResult;
import com.melnelor.fphal.FingerPrintEngineHandle;
import com.melnelor.fphal.FingerPrintMatchResult;
import com.melnelor.fphal.FingerPrintReaderHandle;

public class FingerPrintManager {

    private FingerPrintReaderHandle readerHandle = null;
    private FingerPrintEngineHandle engineHandle = null;
    private byte[] imageData = null;
    private int imageSize = 0;
    private int imageWidth = 0;
    private int imageHeight = 0;
    boolean ready = false;
    /**
     * The 65535 placeholder stays whenever template creation or the match call fails; only a
     * successful match replaces it with the engine's dissimilarity score.
     */
    private int matchScore = 65535;
    private int nfiqScore = 0;

    private static FingerPrintManager instance;
    private boolean released = false;

    /**
     * Garbage collection reaches release here; the released flag keeps a second call from closing
     * the handles again.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        release();
    }


    /**
     * Image dimensions are read here, or when a capture first opens the reader.
     */
    private FingerPrintManager() {
        readerHandle = FingerPrintReaderHandle.OpenReader(); // open fp reader
        engineHandle = FingerPrintEngineHandle.OpenEngine(); // open fp engine
        Log.e("FingerPrint", "open fp reader and open engine !");
        if (readerHandle != null) {
            imageWidth = readerHandle.GetImageWidth();
            imageHeight = readerHandle.GetImageHeight();
            imageSize = readerHandle.GetImageSize();
        }else
            Log.e("FingerPrint", "open fp reader fail !");
    }


    public static FingerPrintManager getInstance() {
        if (instance == null)
            instance = new FingerPrintManager();
        return instance;
    }

    public byte[] captureImage() {
        // Cleared first so that a failed capture leaves no score or image from an earlier one.
        nfiqScore = 0;
        imageData = null;
        Log.e("FingerPrint", "capturing !");
        // The reader is null here after every completed capture, because closeReader runs on both
        // outcomes; reopening it also powers it up again.
        if (readerHandle == null) {
            Log.e("FingerPrint", "reader is null first time!");
            readerHandle = FingerPrintReaderHandle.OpenReader();
            if(readerHandle == null) {
                Log.e("FingerPrint", "reader is null second time!");
                return null;
            }
            imageWidth = readerHandle.GetImageWidth();
            imageHeight = readerHandle.GetImageHeight();
            imageSize = readerHandle.GetImageSize();
        }

        FingerPrintCaptureResult captureResult = readerHandle.CaptureFinger();
        if (captureResult.mSuccess) {
            nfiqScore = captureResult.GetNfiqScore();
            Log.d("Globals", "Nfiq Score=" + String.format("%d", nfiqScore));

            imageData = captureResult.GetImageData();

            // The reader is closed before the image is returned, so it stays powered off between
            // captures.
            closeReader();

            return imageData;

        } else {
            Log.e("FingerPrint", "capture fail !");
            closeReader();
            return null;
        }

    }

    public boolean matchTemplate(byte[] capturedImage, byte[] cardTemplate) {

        byte[] imageTemplate = null;
        FingerPrintMatchResult matchResult = null;
        if (engineHandle != null) {
            imageTemplate = engineHandle.GetTemplateBuffer();
            // A nonzero return means no template was built; the buffer is dropped so the null
            // check below reports the failure.
            if (engineHandle.CreateTemplate(capturedImage, imageWidth, imageHeight, imageTemplate) != 0)
                imageTemplate = null;
        }

        matchScore = 65535;

        if (imageTemplate == null) {
            Log.e("FingerPrint", "imageTemplate is null");
            return false;
        }

        if (cardTemplate == null) {
            Log.e("FingerPrint", "cardTemplate is null");
            return false;
        }

        if (engineHandle != null)
            matchResult = engineHandle.MatchTemplate(imageTemplate, cardTemplate);
        if (matchResult != null) {
            if (matchResult.mSuccess) {
                matchScore = matchResult.GetScore();
                Log.d("FingerPrint", "Dissimilarity score = " + String.format("%d", matchScore));
                // The engine decides the match itself; the score is only kept and logged.
                return matchResult.IsMatch();
            }
            else
                return false;
        }

        return false;
    }

    /**
     * The second image becomes a template here. The first image is passed to matchTemplate as its
     * raw image and turned into a template there, so the two templates are compared.
     */
    public boolean matchRawImage(byte[] prevImage, byte[] capturedImage) {
        byte[] imageTemplate = null;

        if (engineHandle != null) {
            imageTemplate = engineHandle.GetTemplateBuffer();
            if (engineHandle.CreateTemplate(capturedImage, imageWidth, imageHeight, imageTemplate) != 0)
                return false;
            return matchTemplate(prevImage, imageTemplate);
        }

        return false;
    }

    public void closeReader() {
        if (readerHandle != null) {
            readerHandle.CloseReader();
            // Nulling the field is what makes the next capture reopen the reader.
            readerHandle = null;
        }
    }

    /**
     * The released flag keeps this to one run; the reader field is not nulled, so closeReader
     * could still close it again.
     */
    private void release() {
        if(released)
            return;

        released = true;
        if (engineHandle != null) {
            engineHandle.CloseEngine();
        }
        if (readerHandle != null) {
            readerHandle.CloseReader();
        }
        System.gc();
    }

}
