package com.garvofen.vcp;

/**
 * One property of a vCard, in a list linked through next in the card's order.
 */
public class VcpProperty {
    public VcpProperty next;
    public IVCardParser.VcpPropertyType type;
    public VcpQualifierFlag qualifiers = new VcpQualifierFlag();
    /** The whole value, unescaped. */
    String value;
    /** The value split on ';' into compound parts, each part split on ',' (vCard 3.0 only). */
    String[][] components;
}
