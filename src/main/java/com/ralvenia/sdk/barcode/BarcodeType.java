package com.ralvenia.sdk.barcode;

/**
 * Barcode Type defines different formats of the barcode supported by SDK
 * 
 */
public enum BarcodeType {

	/** Barcode type When Barcode Type is Not Supported */
	BARCODE_TYPE_UNKNOWN("unknown", -1),

	/** Barcode type Datamatrix */
	BARCODE_TYPE_DM("dm", 4),

	/** Barcode type QR */
	BARCODE_TYPE_QR("qr", 8),

	/** Barcode type 1D */
	BARCODE_TYPE_1D("1d", 1),

	/** Barcode type NFC */
	BARCODE_TYPE_NFC("nfc", 12);

	/**
	 * Matched case-insensitively by getFromString.
	 */
	public String value;

	public int valueInt;

	private BarcodeType(String value, int valueInt) {
		this.value = value;
		this.valueInt = valueInt;
	}

	/**
	 * Any int that matches no constant, as well as -1, yields BARCODE_TYPE_UNKNOWN.
	 */
	public static BarcodeType getBarcodeTypeFromInt(int type) {
		BarcodeType[] enumElements = BarcodeType.values();
		for (BarcodeType barcodeType : enumElements) {
			if (barcodeType.valueInt == type) {
				return barcodeType;
			}
		}
		return BARCODE_TYPE_UNKNOWN;
	}

	/**
	 * Get enum type from String
	 * 
	 * @param type
	 * @return
	 */
	public static final BarcodeType getFromString(String type) {
		BarcodeType[] enumElements = BarcodeType.values();
		for (BarcodeType enumElement : enumElements) {
			// type must be non-null. An unmatched string yields BARCODE_TYPE_UNKNOWN.
			if (enumElement.value.toLowerCase().equals(type.toLowerCase())) {
				return enumElement;
			}
		}
		return BARCODE_TYPE_UNKNOWN;
	}
}
