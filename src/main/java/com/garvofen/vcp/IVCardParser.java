/*
 * Declares the contract of a vCard parser. parse takes raw bytes and reports the outcome as a
 * VcpResult, and three getValue overloads return a String for a VcpProperty. The nested enums name
 * the results, the two vCard versions, the property types with explicit integer codes, the value
 * kinds, the parameter qualifiers and the slot positions inside compound N, ADR and ORG values.
 * Each index enum ends with a Count constant whose ordinal equals the number of real entries
 * before it, and getIndex returns the ordinal, so declaration order is the numbering.
 */
package com.garvofen.vcp;

import java.io.Serializable;

public abstract class IVCardParser {
	/**
	 * The outcome is a result code, not an exception: success, failure, invalid argument or out of
	 * memory.
	 */
	public abstract VcpResult parse(byte[] buffer, VcpHandle handle);
	
	public abstract String getValue(VcpProperty p);

	public abstract String getValue(VcpProperty p, int qualifier);

	public abstract String getValue(VcpProperty p, int i, int j);

    public enum VcpResult {
        VcpResultSuccess,
        VcpResultFailed,
        VcpResultInvArg,
        VcpResultNoMem;
    }

    public enum VcpVCardVersion {
        VcpVCardVersion21,
        VcpVCardVersion30;
    }

    /**
     * Codes are explicit, so reordering the constants leaves getCode unchanged, though fromCode
     * must still be kept in step by hand.
     */
    public enum VcpPropertyType implements Serializable {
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
         * Its code, 16, equals the number of real property types above it, N through Logo.
         */
        VcpPropertyTypesCount(16),
        /**
         * Takes its code from VcpPropertyTypesCount, so both report 16 from getCode.
         */
        VcpPropertyTypeAny(VcpPropertyTypesCount.getCode());

        private int code;

        private VcpPropertyType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Maps 0 to 16 back to constants. 16 yields VcpPropertyTypesCount, never
         * VcpPropertyTypeAny, although both carry that code. Any other value, such as 17 or -1,
         * throws RuntimeException.
         */
        public static VcpPropertyType fromCode(int code) {
            VcpPropertyType value;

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

    public enum VcpValueType implements Serializable {
        VcpValueTypeUndefined,
        VcpValueTypeSingleText,
        VcpValueTypeCompoundText,
        VcpValueTypeMultipleText,
        VcpValueTypeUrl,
        VcpValueTypeBinary;
    }

    /**
     * Indexed by ordinal: Pref is 0, Cell 6, Tiff 23, and VcpQualifierTypesCount is 24, the number
     * of qualifiers; inserting a constant shifts every index after it.
     */
    public enum VcpQualifierType {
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
        VcpQualifierTypesCount;

        public int getIndex() {
            return ordinal();
        }
    }

    /**
     * Given is 0 through Prefix at 4, so VcpNCompoundIndexesCount is 5.
     */
    public enum VcpNCompoundIndex {
        VcpNCompoundIndexGiven,  /**<First Name */
        VcpNCompoundIndexFamily, /**<Last Name*/
        VcpNCompoundIndexMiddle, /**<Middle Name*/
        VcpNCompoundIndexSuffix, /**<Suffix*/
        VcpNCompoundIndexPrefix, /**<Prefix*/
        VcpNCompoundIndexesCount;/** The number of the compound value indices of N VCF property*/

        public int getIndex() {
            return ordinal();
        }
    }

    /**
     * PostOfficeBox is 0 through Country at 6, so VcpAddrCompoundIndexesCount is 7.
     */
    public enum VcpAddrCompoundIndex {
        VcpAddrCompoundIndexPostOfficeBox,
        VcpAddrCompoundIndexExtAddr,
        VcpAddrCompoundIndexStreet,
        VcpAddrCompoundIndexCity,
        VcpAddrCompoundIndexState,
        VcpAddrCompoundIndexZip,
        VcpAddrCompoundIndexCountry,
        VcpAddrCompoundIndexesCount;

        public int getIndex() {
            return ordinal();
        }
    }

    /**
     * Name is 0 and the three units are 1 to 3, so VcpOrgCompoundIndexesCount is 4.
     */
    public enum VcpOrgCompoundIndex {
        VcpOrgCompoundIndexName,
        VcpOrgCompoundIndexUnit1,
        VcpOrgCompoundIndexUnit2,
        VcpOrgCompoundIndexUnit3,
        VcpOrgCompoundIndexesCount;

        public int getIndex() {
            return ordinal();
        }
    }
}
