/*
 * Stand-in for the vendor's contactless reader interface (speedata r6lib), which can't be had:
 * only the members that com.melnelor.cpu.CpuCardNative calls.
 */
package com.speedata.r6lib;

public interface IR6Manager {

    /** 0 on success. */
    int InitDevice();

    /** The serial of the card in the field, or null. */
    byte[] SearchCard();

    /** Non-null when a card answers. */
    byte[] ReadCard();

    /** The card's response APDU, or null. */
    byte[] ExecCmdInput(byte[] apdu);

    void Deselect();

    void ReleaseDevice();
}
