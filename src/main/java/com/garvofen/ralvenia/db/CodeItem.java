/*
 * Defines one stored row in an ORMLite table: a generated id, an integer type, format, content and
 * title strings, three flags and a long date. It also carries a `selected` flag that is not a
 * database field. Callers get and set the columns through accessors. `getTextType` maps the
 * integer type to a short string label, using the two constant holders at the end of the class.
 */
package com.garvofen.ralvenia.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Without a `tableName`, ORMLite names the table after the class, in lowercase. Columns take the
 * field names, and `DatabaseManager` writes "codeitem", "_type", "_content" and the other column
 * names as literal strings, so renaming a field or the class breaks those queries.
 */
@DatabaseTable
public class CodeItem implements Serializable {
	/**
	 * ORMLite fills this in on insert, so it stays 0 on a new object until it is created in the
	 * table.
	 */
	@DatabaseField(generatedId = true)
	protected int _codeId;
	@DatabaseField
	protected int _type;
	@DatabaseField
	protected String _format;
	@DatabaseField
	protected String _content;
	@DatabaseField
	protected String _title;
	@DatabaseField
	protected boolean _isFavourite;
	@DatabaseField
	protected boolean _isCreatedByApp;
	@DatabaseField
	protected boolean _hasPriority;
	@DatabaseField
	protected long _date;
	
	public boolean selected = false; 
	
	public long getDate() {
		return _date;
	}
	public void setDate(long _date) {
		this._date = _date;
	}
	public boolean hasPriority() {
		return _hasPriority;
	}
	/**
	 * The setter shares the getter's name and differs only by its boolean parameter, as with the
	 * other two flags.
	 */
	public void hasPriority(boolean _hasPriority) {
		this._hasPriority = _hasPriority;
	}
	public int getCodeId() {
		return _codeId;
	}
	public void setCodeId(int _codeId) {
		this._codeId = _codeId;
	}
	public int getType() {
		return _type;
	}
	
	/**
	 * Any type outside 1–6 falls back to "text", both through the initial value and through
	 * `default`; for example, type 0 or 7 yields "text".
	 */
	public String getTextType() {
		String ret=TEXT_TYPE.TEXT; 
		switch (_type) {
		case TYPE.TEXT:
			ret= TEXT_TYPE.TEXT;
			break;
		case TYPE.WEBSITES:
			ret= TEXT_TYPE.WEBSITES;
			break;
		case TYPE.PRODUCTS:
			ret= TEXT_TYPE.PRODUCTS;
			break;
		case TYPE.VCARD:
			ret= TEXT_TYPE.VCARD;
			break;
		case TYPE.CALLS:
			ret= TEXT_TYPE.CALLS;
			break;
		case TYPE.SMS:
			ret = TEXT_TYPE.SMS;
			break;
		default:
			ret= TEXT_TYPE.TEXT;
			break;
		}
		return ret;
	}
	
	public void setType(int _type) {
		this._type = _type;
	}
	public String getFormat() {
		return _format;
	}
	public void setFormat(String _format) {
		this._format = _format;
	}
	public String getContent() {
		return _content;
	}
	public void setContent(String _content) {
		this._content = _content;
	}
	public String getTitle() {
		return _title;
	}
	public void setTitle(String _title) {
		this._title = _title;
	}
	public boolean isFavourite() {
		return _isFavourite;
	}
	public void isFavourite(boolean _isFavourite) {
		this._isFavourite = _isFavourite;
	}
	public boolean isCreatedByApp() {
		return _isCreatedByApp;
	}
	public void isCreatedByApp(boolean _isCreatedByApp) {
		this._isCreatedByApp = _isCreatedByApp;
	}
	
	/**
	 * These are the values stored in `_type`, and the ones `DatabaseManager` filters on.
	 */
	public class TYPE {
		public static final int TEXT = 1;
		public static final int WEBSITES = 2;
		public static final int PRODUCTS = 3;
		public static final int VCARD = 4;
		public static final int CALLS = 5;
		public static final int SMS = 6; 
	}
	
	/**
	 * Each label lines up with the `TYPE` constant of the same name.
	 */
	public class TEXT_TYPE {
		public static final String TEXT = "text";
		public static final String WEBSITES = "website";
		public static final String PRODUCTS = "product";
		public static final String VCARD = "vcard";
		public static final String CALLS = "call";		
		public static final String SMS = "sms";		
	}
	
}
