package com.garvofen.vcp;

import com.garvofen.vcp.IVCardParser.VcpQualifierType;

/**
 * The qualifiers (TYPE parameters) of a property as a bit set: each VcpQualifierType is the bit at
 * its index.
 */
public class VcpQualifierFlag {
    public static final int VcpQualifierFlagPref = flag(VcpQualifierType.VcpQualifierTypePref);
    public static final int VcpQualifierFlagWork = flag(VcpQualifierType.VcpQualifierTypeWork);
    public static final int VcpQualifierFlagHome = flag(VcpQualifierType.VcpQualifierTypeHome);
    public static final int VcpQualifierFlagVoice = flag(VcpQualifierType.VcpQualifierTypeVoice);
    public static final int VcpQualifierFlagFax = flag(VcpQualifierType.VcpQualifierTypeFax);
    public static final int VcpQualifierFlagCell = flag(VcpQualifierType.VcpQualifierTypeCell);
    public static final int VcpQualifierFlagPager = flag(VcpQualifierType.VcpQualifierTypePager);
    public static final int VcpQualifierFlagInternet = flag(VcpQualifierType.VcpQualifierTypeInternet);

    private int flags;

    static int flag(VcpQualifierType type) {
        return 1 << type.getIndex();
    }

    void add(VcpQualifierType type) {
        flags |= flag(type);
    }

    public int getFlags() {
        return flags;
    }
}
