/*
 * Holds card data as protected strings that start empty rather than null; subclass or same-package
 * code fills them, and getters expose three.
 */
package com.melnelor.smartcard;

public class KtpCardInfo {

    protected String photo = "";
    protected String fileNames[] = new String[]{};
    protected String demographic = "";
    protected String signature = "";
    protected String rightFinger = "";
    protected String leftFinger = "";

    public String getSignature() {
        return signature;
    }

    public String getRightFinger() {
        return rightFinger;
    }

    public String getLeftFinger() {
        return leftFinger;
    }

}
