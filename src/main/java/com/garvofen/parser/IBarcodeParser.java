package com.garvofen.parser;

/**
 * Reads what a barcode's text is (web address, phone number, contact...) and splits it into
 * fields.
 */
public interface IBarcodeParser {

	enum ContentType {
		ContentType_Text, ContentType_Web, ContentType_Contact, ContentType_Sms, ContentType_Mms, ContentType_Email,
		ContentType_Call, ContentType_AndroidMarket, ContentType_IndirectWeb, ContentType_IndirectContact,
		ContentType_Product, ContentType_Wifi
	}

	enum BarcodeTypeInternal {
		BarcodeType1D, BarcodeTypeDm
	}

	/** What the parser asks its user: which web addresses are codes of the tag service. */
	interface Callback {
		/** The code's id when the address is one of the tag service's codes, else null. */
		String getIndirectId(String uri);
	}

	void setCallback(Callback callback);

	/** The content type of the text; its fields are added to result. */
	ContentType parse(String text, BarcodeTypeInternal type, ParseOptions result);
}
