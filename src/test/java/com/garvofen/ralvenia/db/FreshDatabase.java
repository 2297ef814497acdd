package com.garvofen.ralvenia.db;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new app but keeps statics: drops DatabaseManager's singleton so
 * that the next init opens the new app's empty database.
 */
public final class FreshDatabase {

    public static void reset() throws Exception {
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
