package com.ralvenia.sdk.decoder;

/**
 * Decoder selection is a plain int rather than a DecoderType, so several getValue bits can be
 * combined.
 */
public interface IDecoder {
    
        /**
         * Get which decoders are used
         */
        int getDecoderTypes (); 

        /**
         * Set which decoders will be used
         */
        void setDecoderTypes (int decoderTypes);
}
