package com.garvofen.common.ralvenia.helpers;

import com.ralvenia.sdk.ISDK;
import com.ralvenia.sdk.Sdk;
import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.ContentType;
import com.ralvenia.sdk.barcode.Tag;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * The scanner SDK's lookup of codes at the tag service, for what the app does itself.
 */
public final class RemoteLookup {

	private RemoteLookup() {
	}

	private static Object call(String name, Class<?>[] types, Object... args) {
		ISDK sdk = Sdk.Instance();
		if (sdk == null) {
			return null;
		}
		try {
			Method method = sdk.getClass().getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(sdk, args);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The parameters the SDK sends the tag service (device, locale, country, user data,
	 * location...), keyed as in the request ("&country=" and so on); null without an SDK.
	 */
	public static Map getIdCfgConfig(String rawData, String format, String type, int webappVersion, boolean socket,
			boolean json) {
		return (Map) call("getRequestParameters", new Class<?>[] { String.class, String.class, String.class, int.class,
				boolean.class, boolean.class }, rawData, format, type, webappVersion, socket, json);
	}

	/**
	 * Readies a product code for its default action: one the tag service told no page of opens
	 * the service's own page for it.
	 */
	public static void prepareTag(Tag tag) {
		if (tag.getContentType() != ContentType.PRODUCT || tag.getFields().containsKey("RESOLVED_LINK")) {
			return;
		}
		Object url = call("createRedirectUrl", new Class<?>[] { String.class, String.class, String.class, boolean.class,
				boolean.class }, tag.getRawData(), tag.getBarcodeType().value, tag.getContentType().value,
				tag.getBarcodeType() != BarcodeType.BARCODE_TYPE_1D, false);
		if (url != null && ((String) url).length() > 0) {
			tag.getFields().put("RESOLVED_LINK", (String) url);
		}
	}
}
