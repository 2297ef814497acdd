package com.ralvenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Intents.Insert;

import com.garvofen.common.ralvenia.application.DefaultActionResolver;
import com.garvofen.switcher.AnalyticsLogger;
import com.garvofen.switcher.AppProfile;
import com.garvofen.switcher.AppSettings;
import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.ContentType;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;
import com.ralvenia.sdk.parser.IParserCallback;
import com.ralvenia.sdk.parser.ParserSettings;
import com.ralvenia.sdk.resolver.IResolverCallback;
import com.ralvenia.tagservice.TagService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParseAndResolveTest {

    private TagService service;
    private ISDK sdk;
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

    @Before
    public void sdkAndService() throws Exception {
        Map<String, TagService.Code> codes = new HashMap<String, TagService.Code>();
        codes.put("http://www.tagservice.example/t/abc", new TagService.Code(200, "Summer sale", "Acme", "http://acme.example/sale", "Sale content", "http://acme.example/sale.png"));
        codes.put("http://www.tagservice.example/t/old", new TagService.Code(205, "Old", "", "", "", ""));
        codes.put("4006381333931", new TagService.Code(200, "Pencil", "Faber", "http://faber.example/pencil", "", ""));
        service = new TagService(codes);
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(AnalyticsLogger.SETTINGS, 0).edit().putString("tag_service_url", service.getRedirectUrl()).commit();
        AppProfile user = new AppProfile(app);
        user.setGender(IUserData.Gender.FEMALE);
        user.setAge(30);
        user.setZipCode("75001");
        new AppSettings(app).setCurrency("eur");
        sdk = LicensedSdk.start(app, user);
    }

    @After
    public void stopService() {
        service.stop();
    }

    private final IParserCallback parsing = new IParserCallback() {
        @Override
        public void onParsingStarted(Tag tag, Object invoke) {
            events.add("started " + invoke);
        }

        @Override
        public void onParsingFinished(Tag tag, SdkError error, Object invoke) {
            events.add("finished " + invoke + " " + error);
        }
    };

    private Tag parse(String raw, BarcodeType type, int settings) throws Exception {
        Tag tag = new Tag(raw, type);
        assertEquals(SdkError.NONE, sdk.getParser().parse(tag, parsing, settings, null, "p"));
        assertEquals("started p", events.poll(10, TimeUnit.SECONDS));
        String finished = events.poll(10, TimeUnit.SECONDS);
        assertTrue(finished, finished.startsWith("finished p "));
        tag.getFields().put("error", finished.substring("finished p ".length()));
        return tag;
    }

    @Test
    public void tagsAreParsedIntoTheirContentAndFields() throws Exception {
        Tag web = parse("https://example.com/page", BarcodeType.BARCODE_TYPE_QR, 0);
        assertEquals(ContentType.WEB, web.getContentType());
        assertEquals("https://example.com/page", web.getFields().get("URI"));
        assertEquals("NONE", web.getFields().get("error"));

        assertEquals("+33612", parse("tel:+33612", BarcodeType.BARCODE_TYPE_QR, 0).getFields().get("PHONE_NUMBER"));
        Tag sms = parse("SMSTO:+33612:See you", BarcodeType.BARCODE_TYPE_QR, 0);
        assertEquals(ContentType.SMS, sms.getContentType());
        assertEquals("See you", sms.getFields().get("MSG_BODY"));
        Tag mail = parse("mailto:jo@example.com?subject=Hi%20there&body=Text", BarcodeType.BARCODE_TYPE_QR, 0);
        assertEquals(ContentType.EMAIL, mail.getContentType());
        assertEquals("Hi there", mail.getFields().get("MSG_SUBJECT"));
        Tag card = parse("BEGIN:VCARD\nVERSION:3.0\nN:Doe;Jo\nTEL;TYPE=CELL:+33612\nTEL:+33123456789\nEND:VCARD", BarcodeType.BARCODE_TYPE_QR, 0);
        assertEquals(ContentType.CONTACT, card.getContentType());
        Intent insert = DefaultActionResolver.prepareDefaultAction(null, card, SdkError.NONE).intent;
        assertEquals("Jo Doe", insert.getStringExtra(Insert.NAME));
        assertEquals("+33612", insert.getStringExtra(Insert.PHONE));
        assertEquals("+33123456789", insert.getStringExtra(Insert.SECONDARY_PHONE));
        assertEquals(Phone.TYPE_OTHER, insert.getIntExtra(Insert.SECONDARY_PHONE_TYPE, -1));
        Tag wifi = parse("WIFI:T:WPA;S:Home;P:se\\;cret;;", BarcodeType.BARCODE_TYPE_QR, 0);
        assertEquals(ContentType.WIFI, wifi.getContentType());
        assertEquals("se;cret", wifi.getFields().get("PASSWORD"));
        assertEquals(ContentType.TEXT, parse("just words", BarcodeType.BARCODE_TYPE_QR, 0).getContentType());
        Tag product = parse("4006381333931", BarcodeType.BARCODE_TYPE_1D, 0);
        assertEquals(ContentType.PRODUCT, product.getContentType());
        assertEquals("4006381333931", product.getFields().get("PRODUCT_ID"));

        // A vCard that is not one is reported, and an indirect code carries its id.
        assertEquals("PARSER_MALFORMED_VCARD", parse("BEGIN:VCARD\nN:Doe", BarcodeType.BARCODE_TYPE_QR, 0).getFields().get("error"));
        Tag indirect = parse("http://www.tagservice.example/t/abc", BarcodeType.BARCODE_TYPE_QR, 0);
        assertEquals(ContentType.INDIRECT_WEB, indirect.getContentType());
        assertEquals("abc", indirect.getFields().get("INDIRECT_ID"));
    }

    @Test
    public void autoResolvedTagsCarryWhatTheServiceKnows() throws Exception {
        Tag found = parse("http://www.tagservice.example/t/abc", BarcodeType.BARCODE_TYPE_QR, ParserSettings.AUTORESOLVE);
        assertEquals("NONE", found.getFields().get("error"));
        assertEquals("Summer sale", found.getFields().get("RESOLVED_TITLE"));
        assertEquals("Acme", found.getFields().get("RESOLVED_BRAND"));
        assertEquals("http://acme.example/sale.png", found.getFields().get("RESOLVED_IMAGE"));
        // An indirect code resolves to its link.
        assertEquals("http://acme.example/sale", found.getResolvedData());
        String request = service.requests.get(0);
        assertTrue(request, request.contains("&cont=http%3A%2F%2Fwww.tagservice.example%2Ft%2Fabc&format=qr&type=web"));
        assertTrue(request, request.contains("&gen=female&age=30&zipcode=75001"));
        assertTrue(request, request.contains("&currency=EUR"));
        assertTrue(request, request.matches(".*&signature=[0-9a-f]{40}$"));

        assertEquals("RESOLVER_CODE_EXPIRED", parse("http://www.tagservice.example/t/old", BarcodeType.BARCODE_TYPE_QR, 1).getFields().get("error"));
        assertEquals("RESOLVER_CODE_NOT_FOUND", parse("http://www.tagservice.example/t/none", BarcodeType.BARCODE_TYPE_QR, 1).getFields().get("error"));
        service.stop();
        assertEquals("RESOLVER_CONNECTION_FAILED", parse("http://www.tagservice.example/t/abc", BarcodeType.BARCODE_TYPE_QR, 1).getFields().get("error"));
    }

    @Test
    public void theResolverCopiesBackOnlyTheResolvedFields() throws Exception {
        Tag product = new Tag("4006381333931", BarcodeType.BARCODE_TYPE_1D);
        product.setContentType(ContentType.PRODUCT);
        product.getFields().put("MINE", "kept");
        final LinkedBlockingQueue<SdkError> finished = new LinkedBlockingQueue<SdkError>();
        sdk.getResolver().resolve(product, new IResolverCallback() {
            @Override
            public void onResolverFinished(Tag tag, SdkError error, Object invoke) {
                finished.add(error);
            }

            @Override
            public void onResolverStarted(Tag tag, Object invoke) {
            }
        }, null);
        assertEquals(SdkError.NONE, finished.poll(10, TimeUnit.SECONDS));
        assertEquals("Pencil", product.getFields().get("RESOLVED_TITLE"));
        assertEquals("http://faber.example/pencil", product.getResolvedData());
        assertEquals("kept", product.getFields().get("MINE"));
        assertFalse(service.requests.get(0).contains("&socket="));
    }
}
