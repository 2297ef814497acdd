package com.ralvenia.sdk.decoder;

/**
 * Each value is one bit, so types can be OR-ed into a mask: DECODER_QR|DECODER_DM gives 0x0005.
 */
public enum DecoderType {
	
	// Empty
	DECODER_NULL(0x0000),
	
	// Decode QR
	DECODER_QR(0x0001),

    // Decode 1D
    DECODER_1D(0x0002),
    
    // Decode Datamatrix
    DECODER_DM(0x0004),

    // Decode blurred 1D
    DECODER_BLURRED_1D(0x0008),
    
    // Decode NFC
    DECODER_NFC(0x0010);
    
    private int value=0;

    private DecoderType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
