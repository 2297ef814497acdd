package com.garvofen.vcp;

import java.io.Serializable;

/**
 * Codes are explicit rather than ordinals; fromCode must be kept in step with every constant.
 */
public enum IVCardParser$VcpPropertyType implements Serializable {
    VcpPropertyTypeN(0),
    VcpPropertyTypeFn(1),
    VcpPropertyTypeTel(2),
    VcpPropertyTypeEmail(3),
    VcpPropertyTypeAdr(4),
    VcpPropertyTypeUrl(5),
    VcpPropertyTypeBday(6),
    VcpPropertyTypeTitle(7),
    VcpPropertyTypeRole(8),
    VcpPropertyTypeOrg(9),
    VcpPropertyTypeNote(10),
    VcpPropertyTypeNickname(11),
    VcpPropertyTypeLabel(12),
    VcpPropertyTypeAgent(13),
    VcpPropertyTypePhoto(14),
    VcpPropertyTypeLogo(15),
    /**
     * The count is 16, one past Logo, and must follow every real type.
     */
    VcpPropertyTypesCount(16),
    /**
     * Count is created first, so its code is already set here; Any therefore shares code 16 with
     * it.
     */
    VcpPropertyTypeAny(VcpPropertyTypesCount.getCode());

    private int code;

    private IVCardParser$VcpPropertyType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Code 16 maps to VcpPropertyTypesCount, never to VcpPropertyTypeAny, and any code outside 0
     * to 16 throws RuntimeException.
     */
    public static IVCardParser$VcpPropertyType fromCode(int code) {
        IVCardParser$VcpPropertyType value;

        switch (code) {
            case 0:
                value = VcpPropertyTypeN;
                break;
            case 1:
                value = VcpPropertyTypeFn;
                break;
            case 2:
                value = VcpPropertyTypeTel;
                break;
            case 3:
                value = VcpPropertyTypeEmail;
                break;
            case 4:
                value = VcpPropertyTypeAdr;
                break;
            case 5:
                value = VcpPropertyTypeUrl;
                break;
            case 6:
                value = VcpPropertyTypeBday;
                break;
            case 7:
                value = VcpPropertyTypeTitle;
                break;
            case 8:
                value = VcpPropertyTypeRole;
                break;
            case 9:
                value = VcpPropertyTypeOrg;
                break;
            case 10:
                value = VcpPropertyTypeNote;
                break;
            case 11:
                value = VcpPropertyTypeNickname;
                break;
            case 12:
                value = VcpPropertyTypeLabel;
                break;
            case 13:
                value = VcpPropertyTypeAgent;
                break;
            case 14:
                value = VcpPropertyTypePhoto;
                break;
            case 15:
                value = VcpPropertyTypeLogo;
                break;
            case 16:
                value = VcpPropertyTypesCount;
                break;

            default:
                throw new RuntimeException("Unknown VcpPropertyType:" + code);
        }

        return value;
    }
}
