package com.lorveria.helper;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** The dates the SDK sends: local time with its offset, to the millisecond. */
public final class DateHelper {

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    private DateHelper() {
    }
}
