package com.melnelor.smartcard;

public class KtpCardInfo {

    /**
     * All fields start empty rather than null, so the getters return empty strings until they are
     * set.
     */
    protected String atr = "";
    protected String fileNames[] = new String[]{};
    protected String cardNumber = "";
    protected String issueDate = "";
    protected String expiryDate = "";
    protected String address = "";

    public String getIssueDate() {
        return issueDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getAddress() {
        return address;
    }

}
