package com.ralvenia.sdk.activity;

/** A stream scanner's decoding: on, off, or held (locked) until unlocked. */
public interface StreamInterface {

    enum Decoding_Status {
        ENABLED, DISABLED, LOCKED, UNLOCKED
    }

    void setDecodingStatus(Decoding_Status status);
}
