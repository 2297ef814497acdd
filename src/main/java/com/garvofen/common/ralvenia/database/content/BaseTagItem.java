/*
 * Column-name constants for a tag table, inheriting the BaseColumns _ID and _COUNT names.
 */
package com.garvofen.common.ralvenia.database.content;

import android.provider.BaseColumns;

public interface BaseTagItem extends BaseColumns {
	String RAW_BARCODE = "selected";
	String PRODUCT_TITLE = "product_title";
    String ICON = "icon";
}
