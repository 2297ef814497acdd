package com.evriza.capptain.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.evriza.capptain.CapptainTest;
import com.evriza.capptain.android.sdk.CapptainAgent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CapptainStorageTest {

    private static ContentValues types() {
        ContentValues types = new ContentValues();
        types.put("name", "");
        types.put("count", 0);
        return types;
    }

    private static ContentValues entry(String name, int count) {
        ContentValues value = new ContentValues();
        value.put("name", name);
        value.put("count", count);
        return value;
    }

    private static List<String> names(CapptainStorage storage) {
        List<String> names = new ArrayList<String>();
        CapptainStorage.EntryIterable entries = storage.entries();
        for (ContentValues value : entries) {
            names.add(value.getAsString("name") + "=" + value.getAsInteger("count"));
        }
        entries.close();
        return names;
    }

    @Test
    public void storesIteratesUpdatesAndRemovesEntries() {
        CapptainStorage storage = new CapptainStorage(RuntimeEnvironment.getApplication(), "queue.db", 1, "queue", types(), null);
        assertTrue(storage.isEmpty());
        long first = storage.insert(entry("a", 1));
        long second = storage.insert(entry("b", 2));
        assertEquals(List.of("a=1", "b=2"), names(storage));
        assertTrue(storage.update(first, entry("a", 5)));
        assertEquals(5, (int) storage.get(first).getAsInteger("count"));
        storage.delete(second);
        assertEquals(List.of("a=5"), names(storage));
        storage.clear();
        assertTrue(storage.isEmpty());
        storage.close();
    }

    @Test
    public void fallsBackToMemoryWhenTheDatabaseCannotOpen() {
        List<String> errors = new ArrayList<String>();
        CapptainStorage storage = new CapptainStorage(RuntimeEnvironment.getApplication(), "/no/such/dir/queue.db", 1, "queue", types(),
                (method, e) -> errors.add(method));
        long id = storage.insert(entry("a", 1));
        assertEquals(List.of("put"), errors);
        assertEquals(0L, id);
        storage.insert(entry("b", 2));
        assertEquals(List.of("a=1", "b=2"), names(storage));
        assertTrue(storage.update(id, entry("a", 3)));
        storage.delete(1L);
        assertEquals(List.of("a=3"), names(storage));
        assertNull(storage.get(1L));
        assertFalse(storage.isEmpty());
    }

    @Test
    public void agentCreationAsksForPushRegistrationWhenASenderIsSet() throws Exception {
        CapptainTest.freshAgentAndService();
        Application app = RuntimeEnvironment.getApplication();
        Bundle settings = new Bundle();
        settings.putString("capptain:gcm:sender", " 1234 ");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = settings;
        CapptainAgent.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("1234", register.getStringExtra("sender"));
    }
}
