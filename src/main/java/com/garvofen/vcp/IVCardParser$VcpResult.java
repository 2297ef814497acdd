package com.garvofen.vcp;

/**
 * Status returned by IVCardParser.parse; errors come back as one of these values instead of an
 * exception.
 */
public enum IVCardParser$VcpResult {
    VcpResultSuccess,
    VcpResultFailed,
    VcpResultInvArg,
    VcpResultNoMem;
}
