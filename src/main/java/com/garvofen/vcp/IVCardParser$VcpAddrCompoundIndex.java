package com.garvofen.vcp;

public enum IVCardParser$VcpAddrCompoundIndex {
    VcpAddrCompoundIndexPostOfficeBox,
    VcpAddrCompoundIndexExtAddr,
    VcpAddrCompoundIndexStreet,
    VcpAddrCompoundIndexCity,
    VcpAddrCompoundIndexState,
    VcpAddrCompoundIndexZip,
    VcpAddrCompoundIndexCountry,
    /**
     * This must stay last, because its ordinal, 7, is the number of address parts.
     */
    VcpAddrCompoundIndexesCount;

    /**
     * The index is the ordinal, so reordering the constants shifts every stored address index.
     */
    public int getIndex() {
        return ordinal();
    }
}
