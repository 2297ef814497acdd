package com.garvofen.vcp;

/**
 * The handle a caller passes to IVCardParser.parse and reads the properties from afterwards.
 */
public class VcpParseResult extends VcpHandle {
}
