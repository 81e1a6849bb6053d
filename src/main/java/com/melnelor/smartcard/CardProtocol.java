package com.melnelor.smartcard;

/**
 * Protocol choices passed to SmartCardManager; its shown methods ignore the value.
 */
public enum CardProtocol {
    Default,
    Optimal,
    Raw,
    T0,
    T1,
    Undefined
}
