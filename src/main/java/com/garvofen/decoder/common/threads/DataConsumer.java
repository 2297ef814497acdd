package com.garvofen.decoder.common.threads;

/** Takes the data handed to it. */
public interface DataConsumer {
	void consumeData(Object data);
}
