package com.garvofen.vcp;

/**
 * Only vCard 2.1 and 3.0 have constants here.
 */
public enum IVCardParser$VcpVCardVersion {
    VcpVCardVersion21,
    VcpVCardVersion30;
}
