package com.garvofen.vcp;

/**
 * What IVCardParser.parse fills in: the card's first property, each property linking to the next.
 */
public class VcpHandle {
    public VcpProperty firstProperty;
}
