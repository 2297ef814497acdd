package com.ralvenia.sdk;

import com.ralvenia.sdk.decoder.DecoderType;
import com.ralvenia.sdk.decoder.IDecoder;

/**
 * The symbologies the SDK decodes: QR, 1D, DataMatrix and NFC unless the caller chooses others.
 */
final class DefaultDecoder implements IDecoder {

	private int decoderTypes = DecoderType.DECODER_QR.getValue() | DecoderType.DECODER_1D.getValue()
			| DecoderType.DECODER_DM.getValue() | DecoderType.DECODER_NFC.getValue();

	DefaultDecoder(RalveniaSdk sdk) {
	}

	@Override
	public synchronized int getDecoderTypes() {
		return decoderTypes;
	}

	@Override
	public synchronized void setDecoderTypes(int decoderTypes) {
		this.decoderTypes = decoderTypes;
	}
}
