package com.garvofen.vcp;

/**
 * Parse results come back as a VcpResult value, so callers have to check it.
 */
public abstract class IVCardParser {
	public abstract IVCardParser$VcpResult parse(byte[] buffer, VcpHandle handle);
	
	public abstract String getValue(VcpProperty p);

	public abstract String getValue(VcpProperty p, int qualifier);

	public abstract String getValue(VcpProperty p, int i, int j);
}
