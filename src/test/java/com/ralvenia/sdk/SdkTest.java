package com.ralvenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvenia.sdk.decoder.DecoderType;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    private static Object decoderOf(ISDK sdk) throws Exception {
        Method method = sdk.getClass().getDeclaredMethod("getDecoderObject");
        method.setAccessible(true);
        return method.invoke(sdk);
    }

    @Test
    public void anUnknownKeyLeavesTheSdkUnlicensed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Sdk.shutdownSdk();
        Sdk.createSdk(context, "YOUR_SDK_KEY", new com.garvofen.switcher.AppProfile(context));
        ISDK sdk = Sdk.Instance();
        assertNull(sdk.getParser());
        assertNull(sdk.getResolver());
        assertEquals("SecurityDecoder", decoderOf(sdk).getClass().getSimpleName());
        assertEquals(36, sdk.getSdkSettings().getUUID().length());
        assertTrue((sdk.getDecoder().getDecoderTypes() & DecoderType.DECODER_NFC.getValue()) != 0);

        // A second createSdk keeps the SDK there is; after shutdownSdk there is none.
        Sdk.createSdk(context, "OTHER_KEY", new com.garvofen.switcher.AppProfile(context));
        assertSame(sdk, Sdk.Instance());
        Sdk.shutdownSdk();
        assertNull(Sdk.Instance());
        assertNull(sdk.getSdkSettings());
    }
}
