package com.garvofen.ralvenia.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.garvofen.ralvenia.db.CodeItem;

import com.garvofen.ralvenia.db.FreshDatabase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Before
    public void freshDatabase() throws Exception {
        FreshDatabase.reset();
    }


    @Test
    public void savedCodesAreTypedFromTheirContentAndFormat() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[][] cases = {
                { "QR", "BEGIN:VCARD\nN:Doe;John\nEND:VCARD", "" + CodeItem.TYPE.VCARD },
                { "QR", "TEL:+33612", "" + CodeItem.TYPE.CALLS },
                { "QR", "SMSTO:+33612:hello", "" + CodeItem.TYPE.SMS },
                { "QR", "https://example.com/x", "" + CodeItem.TYPE.WEBSITES },
                { "QR", "www.example.com", "" + CodeItem.TYPE.WEBSITES },
                { "QR", "see https://example.com", "" + CodeItem.TYPE.TEXT },
                { Utils.parseFormat("EAN_13"), "4006381333931", "" + CodeItem.TYPE.PRODUCTS },
                { Utils.parseFormat("CODE_128"), "4006381333931", "" + CodeItem.TYPE.TEXT },
        };
        for (String[] c : cases) {
            CodeItem saved = Utils.saveCode(activity, c[0], c[1]);
            assertEquals(c[1], Integer.parseInt(c[2]), saved.getType());
        }
        assertEquals("QR", Utils.parseFormat("QR_CODE"));
        assertEquals("DM", Utils.parseFormat("DATA_MATRIX"));
        assertEquals("EAN", Utils.parseFormat("UPC_A"));
    }
}
