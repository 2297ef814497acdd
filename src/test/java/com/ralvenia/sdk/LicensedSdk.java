package com.ralvenia.sdk;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Test set-up behind the licence check: SdkValidator refuses every key, so the tests give the SDK
 * what a valid key would (the standard decoder, a parser and a resolver).
 */
public final class LicensedSdk {

    public static ISDK start(Context context, IUserData user) throws Exception {
        Sdk.shutdownSdk();
        Sdk.createSdk(context, "test-key", user);
        RalveniaSdk sdk = (RalveniaSdk) Sdk.Instance();
        set(sdk, "useStandardDecoder", true);
        set(sdk, "parser", new TagParser(context));
        set(sdk, "resolver", new TagResolver(context));
        return sdk;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
