package com.garvofen.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields a parse found, in the order found.
 */
public class ParseOptions {
	public final List<ParsedField> fields = new ArrayList<ParsedField>();
}
