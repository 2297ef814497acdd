/*
 * Persisted record of one stored code, mapped by the ORM to a table whose columns are the
 * underscore-prefixed annotated fields. The number in _type is one of the TYPE constants, and
 * getTextType turns it into the matching lowercase TEXT_TYPE label. The favourite, priority, date
 * and app-created fields decide how the database manager filters and orders rows, while selected
 * has no annotation and so is held in memory only.
 */
package com.garvofen.flashcode.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class CodeItem implements Serializable{

    /**
     * Numeric values stored in _type; each pairs with the TEXT_TYPE constant of the same name.
     */
    public class TYPE{
        public static final int TEXT     = 1;
        public static final int WEBSITES = 2;
        public static final int PRODUCTS = 3;
        public static final int VCARD    = 4;
        public static final int CALLS    = 5;
        public static final int SMS      = 6;
    }

    public class TEXT_TYPE{
        public static final String TEXT = "text";
        public static final String WEBSITES = "website";
        public static final String PRODUCTS = "product";
        public static final String VCARD = "vcard";
        public static final String CALLS = "call";
        public static final String SMS = "sms";
    }

    /**
     * Assigned by the database when the row is created; lookups and deletes key on this id.
     */
    @DatabaseField(generatedId = true)
    protected int _codeId;
    @DatabaseField
    protected int _type;
    @DatabaseField
    protected String _format;
    @DatabaseField
    protected String _content;
    /**
     * Last sort key in the list queries, which put larger values first.
     */
    @DatabaseField
    protected long _date;
    @DatabaseField
    protected boolean _hasPriority;
    @DatabaseField
    protected String _title;
    @DatabaseField
    protected boolean _isFavourite;
    @DatabaseField
    protected boolean _isCreatedByApp;

    /**
     * Not annotated, so it is never written to or read from the table.
     */
    public boolean selected = false;

    public long getDate() {
        return _date;
    }

    public void setDate(long date) {
        this._date = date;
    }

    public boolean hasPriority(){
        return _hasPriority;
    }

    public void hasPriority(boolean has){
        this._hasPriority = has;
    }

    public int getCodeId() {
        return _codeId;
    }

    public void setCodeId(int codeId) {
        this._codeId = codeId;
    }

    public int getType() {
        return _type;
    }
    /**
     * Any value outside 1 to 6, including the 0 of a fresh object, falls through to "text"; for
     * example, _type 3 yields "product".
     */
    public String getTextType(){
        String type;

        switch(_type){
            case TYPE.WEBSITES:
                type = TEXT_TYPE.WEBSITES;
                break;
            case TYPE.PRODUCTS:
                type = TEXT_TYPE.PRODUCTS;
                break;
            case TYPE.VCARD:
                type = TEXT_TYPE.VCARD;
                break;
            case TYPE.CALLS:
                type = TEXT_TYPE.CALLS;
                break;
            case TYPE.SMS:
                type = TEXT_TYPE.SMS;
                break;
            case TYPE.TEXT:
            default:
                type = TEXT_TYPE.TEXT;
        }
        return type;
    }

    public void setType(int type) {
        this._type = type;
    }

    public String getFormat() {
        return _format;
    }

    public void setFormat(String format) {
        this._format = format;
    }

    public String getContent() {
        return _content;
    }

    public void setContent(String content) {
        this._content = content;
    }

    public String getTitle(){
        return this._title;
    }

    public void setTitle(String title){
        this._title = title;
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
}
