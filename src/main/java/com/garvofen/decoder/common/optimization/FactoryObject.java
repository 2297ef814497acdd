package com.garvofen.decoder.common.optimization;

/** An object an ObjectsFactory hands out; it knows its place in the factory. */
public interface FactoryObject {
	int getFactoryIndex();

	void setFactoryIndex(int factoryIndex);
}
