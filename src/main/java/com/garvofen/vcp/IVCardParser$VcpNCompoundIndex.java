package com.garvofen.vcp;

public enum IVCardParser$VcpNCompoundIndex {
    VcpNCompoundIndexGiven,  /**<First Name */
    VcpNCompoundIndexFamily, /**<Last Name*/
    VcpNCompoundIndexMiddle, /**<Middle Name*/
    VcpNCompoundIndexSuffix, /**<Suffix*/
    VcpNCompoundIndexPrefix, /**<Prefix*/
    VcpNCompoundIndexesCount;/** The number of the compound value indices of N VCF property*/

    /**
     * The index is the ordinal, so Given is 0 and Prefix is 4; the declaration order is fixed.
     */
    public int getIndex() {
        return ordinal();
    }
}
