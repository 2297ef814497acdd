package com.garvofen.vcp;

public enum IVCardParser$VcpOrgCompoundIndex {
    VcpOrgCompoundIndexName,
    VcpOrgCompoundIndexUnit1,
    VcpOrgCompoundIndexUnit2,
    VcpOrgCompoundIndexUnit3,
    /**
     * This stays last, so its ordinal, 4, counts the name plus three units.
     */
    VcpOrgCompoundIndexesCount;

    public int getIndex() {
        return ordinal();
    }
}
