/*
 * Drives a two-step read of a KTP-el card through the shared KtpElCard hub, pairing a contact PSAM
 * reader with a contactless RFID reader. setAttrib caches the SAM id and key. readCardStepOne then
 * opens both readers, authenticates the SAM and the card, and reads photo and demographic data
 * into a KtpCardInfo kept in cardData. readCardStepTwo adds finger and signature data to that same
 * object. Cached ATR strings double as open flags for each reader, and every failure closes both
 * readers and re-initialises the hub.
 */
package com.melnelor.smartcard;

import android.content.Context;
import android.util.Log;

import com.melnelor.utils.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class KtpCardReader {

    /**
     * Cached ATRs: non-null means the reader is powered, so the open methods skip powering on
     * again, and the close methods reset them to null.
     */
    private String psamAtr = null;
    private String rfidAtr = null;
    /**
     * Passed unchanged to the hub when opening the PSAM and RFID readers.
     */
    private String psamConfig = "";
    private String rfidConfig = "";
    /**
     * Set only through setAttrib and read by authSam.
     */
    private String samId = "";
    private String samKey = "";
    /**
     * Records whether authCard succeeded with active authentication (true) or fell back to the
     * non-active path (false).
     */
    private Boolean cardActive = false;
    private String psamUid = "";
    private String cardUid = "";
    private KtpElCard cardReaderHub;
    /**
     * Carries the card being read from readCardStepOne to readCardStepTwo; set to null after any
     * step-one failure and after every step two.
     */
    private KtpCardInfo cardData = null;

    private static KtpCardReader instance;

    private KtpCardReader() {
        //Get Singleton Instance Of KTP-el Card Reader Component
        cardReaderHub = KtpElCard.getInstance();
    }

    /**
     * Lazily creates the single reader under a class lock; the second null check stops two threads
     * that both saw null from each building one.
     */
    public static KtpCardReader getInstance() {
        if (instance == null) {
            synchronized (KtpCardReader.class) {
                if (instance == null) {
                    instance = new KtpCardReader();
                }
            }
        }
        return instance;
    }

    /**
     * Accepts the pair only when the id has 32 characters and the key 64; a 31-character id, for
     * example, returns -1 and leaves the cached values untouched, and a null argument throws at
     * length() before any check.
     */
    public int setAttrib(String samIdValue, String samKeyValue) {
        if (((samIdValue.length() == 32) && (samKeyValue.length() == 64))) {
            //Cache the values
            setSamId(samIdValue);
            setSamKey(samKeyValue);
            return 0;
        }
        else {
            return -1;
        }
    }

    /**
     * List index 0 is the error text, empty on success. Index 1 (photo result) is added once
     * readPhoto succeeds, and index 2 (demographic) only on full success. For example, an authCard
     * failure gives ["Authenticate card fail", photo].
     */
    public List readCardStepOne(Context context) {
        List list = new ArrayList();
        list.add(0, "");

        // Each stage runs only if the one before it succeeded, so the message of the first failure
        // is the one returned and later stages are skipped.
        if (!openReaders()) {
            list.set(0, "Open Rfid fail");
        }
        else {
            // A fresh KtpCardInfo per attempt keeps data from an earlier card out of this read.
            cardData = new KtpCardInfo();

            if (!authSam(cardData)) {
                list.set(0, "Auth sam config fail");
            }
            else {
                if (!readPsamUid()) {
                    list.set(0, "Read psam uid fail");
                }
                else {
                    if (!readPhoto(cardData)) {
                        list.set(0, "Read photo fail");
                    }
                    else {
                        list.add(1, cardData.photo);
                        // The photo is added before card authentication, which is why an authCard
                        // failure still returns it.
                        if (!authCard(cardData)) {
                            list.set(0, "Authenticate card fail");
                        }
                        else {
                            if (!readDemographic(cardData)) {
                                list.set(0, "Read demographic fail");
                            }
                            else {
                                list.add(2, cardData.demographic);
                            }
                        }
                    }
                }
            }
        }
        Log.e("EktpSdk", "ErrorMsg = " + list.get(0));
        // On failure both readers are closed and the hub is re-initialised; on success they stay
        // open for readCardStepTwo to reuse.
        if (((String) list.get(0)).length() > 0) {
            cardData = null;
            Log.e("EktpSdk", "closePsamAndRfidReaders");
            closeAllReaders(context);
        }

        return list;
    }

    /**
     * Precondition: a successful readCardStepOne, since every read here writes into cardData.
     * Index 0 is the error text. Indexes 1 to 3 (right finger, left finger, signature) are added
     * one by one as each read succeeds.
     */
    public List readCardStepTwo(Context context) {
        List list = new ArrayList();
        list.add(0, "");
        // The SAM is configured before any of the file reads below; a false result skips them all.
        if (!activeAutoDeciphering()) {
            list.set(0, "Active Auto Deciphering fail");
        }
        else {
            if (!readRightFinger(cardData)) {
                list.set(0, "Read right finger fail");
            }
            else {
                list.add(1, cardData.getRightFinger());
                if (!readLeftFinger(cardData)) {
                    list.set(0, "Read lef finger fail");
                }
                else {
                    list.add(2, cardData.getLeftFinger());
                    if (!readSignature(cardData)) {
                        list.set(0, "Read signature fail");
                    }
                    else {
                        list.add(3, cardData.getSignature());
                    }
                }
            }
        }

        // Cleared on success and failure alike, so a new readCardStepOne is needed before calling
        // this again.
        cardData = null;

        // Success closes only the RFID reader, leaving the PSAM powered with its cached ATR, so
        // the next openPsam skips powering it on.
        if (((String)list.get(0)).length() > 0) {
            closeAllReaders(context);
        }
        else {
            closeRfidReader();
        }
        
        return list;
    }

    private void setSamId(String value) {
        if (value != null) {
            this.samId = value;
        }
    }

    private void setSamKey(String value) {
        if (value != null) {
            this.samKey = value;
        }
    }

    private void logSamAtr(String atr) {
        AppLogger.logMessage("Connect SAM");
        AppLogger.logApdu("APDU", "", "Connect SAM");
        AppLogger.logApdu("APDU", "MC -> SAM", "Connect SAM");
        if (atr == null) {
            AppLogger.logMessage("SAM --> ATRSAM None | False");
        }
        else {
            Log.d("IDRIdentifyCardReader", "Psam Atr = " + atr);
            AppLogger.logApdu("APDU", "MC <- SAM", atr);
            AppLogger.logMessage("SAM --> ATRSAM " + atr + " | True");
        }
    }

    private void closeRfidReader() {
        Log.e("Indonesian Card Reader", "close rfid reader");
        closeRfid();
    }

    /**
     * Clears both ATR caches through closePsam and closeRfid, then re-runs the hub's init with the
     * context, as EktpEstablishContext does.
     */
    private void closeAllReaders(Context context) {
        Log.e("Indonesian Card Reader", "close psam and rfid reader");
        closePsam();
        closeRfid();
        Log.e("Indonesian Card Reader", "start init psam");
        KtpElCard.getInstance().init(context);
    }

    /**
     * Opens the PSAM first and the RFID reader second; either failure closes what was opened and
     * returns false, and the SAM ATR is logged after the PSAM attempt whatever its outcome.
     */
    private boolean openReaders() {
        Log.e("CpuCardNative", "openPsamAndRfidReaders");
        if (!openPsam()) {
            Log.d("IDRIdentifyCardReader", "No contact card found");
            logSamAtr(psamAtr);
            closePsam();
            return false;
        }
        else {
            logSamAtr(psamAtr);
            if (!openRfid()) {
                Log.d("IDRIdentifyCardReader", "No contactless card found");
                AppLogger.logMessage("KTP-el --> ATRKTP None | UIDKTP None | False");
                closePsam();
                closeRfid();
                return false;
            }
        }
        return true;
    }

    /**
     * Powers on only when no ATR is cached; a null from the hub leaves psamAtr null and reports
     * failure.
     */
    private boolean openPsam() {
        if (psamAtr == null) {
            psamAtr = cardReaderHub.powerOnPsam(psamConfig);
        }

        return psamAtr != null;
    }

    /**
     * Closes the hub reader and clears the ATR even when the ATR was already null.
     */
    private void closePsam() {
        Boolean atrIsNull = psamAtr == null;

        Log.e("wangfeng", "close the psam reader,atr is null:" + atrIsNull.toString());

        if (!atrIsNull) {
            Log.e("wangfeng", "psam atr value is :" + psamAtr);
        }
        cardReaderHub.closeReader();
        psamAtr = null;
    }

    /**
     * Connects only when no RFID ATR is cached; null from connect means no contactless card.
     */
    private boolean openRfid() {
        if (rfidAtr == null) {
            rfidAtr = cardReaderHub.connect(rfidConfig);
        }

        return rfidAtr != null;
    }

    private void closeRfid() {
        Boolean atrIsNull = rfidAtr == null;

        Log.e("wangfeng", "close the rfid reader,atr is null:" + atrIsNull.toString());

        if (!atrIsNull) {
            Log.e("wangfeng", "rfid atr value is :" + rfidAtr);
        }
        cardReaderHub.powerOff();
        rfidAtr = null;
    }

    /**
     * Stores the hub's PSAM UID in psamUid; null means failure.
     */
    private boolean readPsamUid() {
        psamUid = cardReaderHub.readPsamUid();

        return psamUid != null;
    }

    /**
     * Authenticates with the id and key cached by setAttrib.
     */
    public boolean authSam(KtpCardInfo cardInfo) {
        boolean authenticationResult = cardReaderHub.authenticate(samId, samKey);
        AppLogger.logMessage("Auth SAM " + Boolean.toString(authenticationResult));
        return authenticationResult;
    }

    /**
     * Stores the result of readFile2 as the photo; null leaves cardInfo unchanged and fails step
     * one.
     */
    private boolean readPhoto(KtpCardInfo cardInfo) {
        String photo = null;
        AppLogger.logMessage("Get Photographic");
        photo = cardReaderHub.readFile2();
        if (photo != null) {
            cardInfo.photo = photo;
            AppLogger.logMessage("KTP-el --> " + photo + " | True");
            return true;
        }
        else {
            AppLogger.logMessage("KTP-el --> None | False");
            return false;
        }

    }

    /**
     * Passes the RFID ATR with false; authCard tries this only after active authentication fails.
     */
    private boolean authNotActive(KtpCardInfo cardInfo) {
        boolean authenticationResult = false;
        AppLogger.logApdu("APDU", "", "Auth Not Active");
        AppLogger.logMessage("Auth Not Active KTP-el");
        Log.e("CardReader", "authenticateCard false");
        authenticationResult = cardReaderHub.authenticateCard(rfidAtr, false);
        AppLogger.logMessage("KTP-el --> ATRSAM " + psamAtr + " | ATRKTP " + rfidAtr + " | " + Boolean.toString(authenticationResult));
        return authenticationResult;
    }

    private boolean authActive(KtpCardInfo cardInfo) {
        boolean authenticationResult = false;
        AppLogger.logApdu("APDU", "", "Auth Active");
        AppLogger.logMessage("Auth Active KTP-el");
        Log.e("CardReader", "authenticateCard true");
        authenticationResult = cardReaderHub.authenticateCard(rfidAtr, true);

        AppLogger.logMessage("KTP-el --> ATRKTP " + rfidAtr + " | " + Boolean.toString(authenticationResult));
        return authenticationResult;
    }

    /**
     * Tries active authentication first, then non-active; for example, active false and non-active
     * true returns true with cardActive false.
     */
    private boolean authCard(KtpCardInfo cardInfo) {
        if (authActive(cardInfo)) {
            cardActive = true;
            return true;
        }
        else {
            cardActive = false;
            return authNotActive(cardInfo);
        }
    }

    /**
     * Stores the result of readFile1 as demographic data; unlike the other reads, success is not
     * logged.
     */
    private boolean readDemographic(KtpCardInfo cardInfo) {
        String data = "";
        AppLogger.logMessage("Read Demographic");
        data = cardReaderHub.readFile1();

        if (data != null) {
            cardInfo.demographic = data;
            return true;
        }
        else {
            AppLogger.logMessage("KTP-el --> None | False");
            return false;
        }
    }

    private boolean readSignature(KtpCardInfo cardInfo) {
        String data = null;
        AppLogger.logMessage("Get Signature");
        data = cardReaderHub.readFile3();

        if (data != null) {
            AppLogger.logMessage("KTP-el --> " + data + " | True");
            cardInfo.signature = data;
            return true;
        }
        else {
            AppLogger.logMessage("KTP-el --> None | False");
            return false;
        }
    }

    private boolean activeAutoDeciphering() {
        AppLogger.logMessage("Active Auto Deciphering");
        return cardReaderHub.configureSam();
    }

    /**
     * Stores the result of readFile4 as the right finger; readLeftFinger uses the same pattern
     * with readFile5, and readSignature with readFile3.
     */
    private boolean readRightFinger(KtpCardInfo cardInfo) {
        String data = null;
        AppLogger.logMessage("Read Right Finger");
        data = cardReaderHub.readFile4();
        if (data != null) {
            AppLogger.logMessage("KTP-el --> " + data + " | True");
            cardInfo.rightFinger = data;
            return true;
        }

        else {
            AppLogger.logMessage("KTP-el --> None | False");
            return false;
        }
    }

    private boolean readLeftFinger(KtpCardInfo cardInfo) {
        String data = null;
        AppLogger.logMessage("Read Left Finger");
        data = cardReaderHub.readFile5();
        if (data != null) {
            AppLogger.logMessage("KTP-el --> " + data + " | True");
            cardInfo.leftFinger = data;
            return true;
        }

        else {
            AppLogger.logMessage("KTP-el --> None | False");
            return false;
        }
    }
}
