package com.garvofen.vcp;

public enum IVCardParser$VcpQualifierType {
    VcpQualifierTypePref,
    VcpQualifierTypeWork,
    VcpQualifierTypeHome,
    VcpQualifierTypeVoice,
    VcpQualifierTypeFax,
    VcpQualifierTypeMsg,
    VcpQualifierTypeCell,
    VcpQualifierTypePager,
    VcpQualifierTypeBbs,
    VcpQualifierTypeModem,
    VcpQualifierTypeCar,
    VcpQualifierTypeIsdn,
    VcpQualifierTypeVideo,
    VcpQualifierTypeInternet,
    VcpQualifierTypeX400,
    VcpQualifierTypeDom,
    VcpQualifierTypeIntl,
    VcpQualifierTypePostal,
    VcpQualifierTypeParcel,
    VcpQualifierTypeBmp,
    VcpQualifierTypeGif,
    VcpQualifierTypeJpeg,
    VcpQualifierTypePng,
    VcpQualifierTypeTiff,
    /**
     * This stays last, so its ordinal, 24, is the number of qualifier types.
     */
    VcpQualifierTypesCount;

    /**
     * The index is the ordinal, so inserting a constant shifts all later ones; Tiff is 23 now.
     */
    public int getIndex() {
        return ordinal();
    }
}
