package com.garvofen.vcp;

import java.io.Serializable;

/**
 * Serializable enums are written by name, so renaming a constant breaks data already stored.
 */
public enum IVCardParser$VcpValueType implements Serializable {
    VcpValueTypeUndefined,
    VcpValueTypeSingleText,
    VcpValueTypeCompoundText,
    VcpValueTypeMultipleText,
    VcpValueTypeUrl,
    VcpValueTypeBinary;
}
