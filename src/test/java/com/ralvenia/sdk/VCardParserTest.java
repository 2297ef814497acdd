package com.ralvenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.Tag;

import java.util.Map;

import org.junit.Test;

public class VCardParserTest {

    private static Map<String, String> parse(String vcard) {
        Tag tag = new Tag(vcard, BarcodeType.BARCODE_TYPE_QR);
        assertTrue(VCardParser.parseVCard(null, tag, vcard));
        return tag.getFields();
    }

    private static boolean parses(String vcard) {
        return VCardParser.parseVCard(null, new Tag(vcard, BarcodeType.BARCODE_TYPE_QR), vcard);
    }

    @Test
    public void fillsContactFieldsFromVersion30Card() {
        Map<String, String> f = parse("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;John;;;\r\n"
                + "ORG:Acme\\, Inc.;Sales\r\nTITLE:Engineer\r\nTEL;TYPE=CELL:+33 6 12\r\n"
                + "TEL;TYPE=WORK,VOICE:+33 1 40\r\nEMAIL;TYPE=INTERNET:john@doe.example\r\n"
                + "ADR;TYPE=HOME:;;1 Main St;Paris;;75001;France\r\nADR;TYPE=WORK:;;2 Quai;Lyon;;69002;France\r\n"
                + "URL:http://doe.example\r\n"
                + "END:VCARD\r\n");
        assertEquals("John", f.get("CONTACT_FIRST_NAME"));
        assertEquals("Doe", f.get("CONTACT_LAST_NAME"));
        assertEquals("Acme, Inc.;Engineer", f.get("CONTACT_ORGANIZATION_WORK"));
        assertEquals("+33 6 12", f.get("CONTACT_PHONE_MOBILE"));
        assertEquals("+33 1 40", f.get("CONTACT_PHONE_WORK"));
        assertEquals("john@doe.example", f.get("CONTACT_EMAIL_OTHER"));
        assertEquals(";;1 Main St;Paris;;75001;France", f.get("CONTACT_ADDRESS_HOME"));
        assertEquals(";;2 Quai;Lyon;;69002;France", f.get("CONTACT_ADDRESS_WORK"));
        assertEquals("http://doe.example", f.get("CONTACT_WEBSITE_OTHER"));
    }

    @Test
    public void readsVersion21BareTypesQuotedPrintableAndFoldedLines() {
        Map<String, String> f = parse("BEGIN:VCARD\nVERSION:2.1\nFN:Jean Paul Sartre\n"
                + "TEL;HOME;VOICE:0102\nEMAIL;WORK:jp@work.example\n"
                + "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Caf=C3=A9 =\nau lait\n"
                + "ORG:Acme, Inc.\nURL;WORK:http://work.\n example\nEND:VCARD");
        assertEquals("Sartre", f.get("CONTACT_LAST_NAME"));
        assertEquals("Jean Paul", f.get("CONTACT_FIRST_NAME"));
        assertEquals("0102", f.get("CONTACT_PHONE_HOME"));
        assertEquals("jp@work.example", f.get("CONTACT_EMAIL_WORK"));
        assertEquals("Caf\u00e9 au lait", f.get("CONTACT_NOTE"));
        // 2.1 has no comma escapes: the comma stays in the organisation name.
        assertEquals("Acme, Inc.;", f.get("CONTACT_ORGANIZATION_WORK"));
        // 2.1 unfolding keeps the blank that starts the folded line.
        assertEquals("http://work. example", f.get("CONTACT_WEBSITE_WORK"));
    }

    @Test
    public void sortsTelephonesByQualifiersAndJoinsRepeats() {
        Map<String, String> f = parse("BEGIN:VCARD\nVERSION:3.0\nTEL;TYPE=CELL:1\nTEL;TYPE=cell:2\n"
                + "TEL;TYPE=PAGER:3\nTEL:4\nTEL;TYPE=FAX:5\nTEL;TYPE=WORK;TYPE=FAX:6\n"
                + "BDAY:19800102\nNOTE:a\\nb\\;c\\\\\nEND:VCARD");
        assertEquals("1###2", f.get("CONTACT_PHONE_MOBILE"));
        assertEquals("3", f.get("CONTACT_PHONE_PAGER"));
        assertEquals("4", f.get("CONTACT_PHONE_OTHER"));
        assertEquals("5", f.get("CONTACT_FAX_OTHER"));
        assertEquals("6", f.get("CONTACT_FAX_WORK"));
        assertEquals("1980-01-02", f.get("CONTACT_BIRTHDAY"));
        assertEquals("a\nb;c\\", f.get("CONTACT_NOTE"));
    }

    @Test
    public void pairsOrganisationsWithTitlesByPosition() {
        Map<String, String> f = parse("BEGIN:VCARD\nVERSION:3.0\nORG:A\nTITLE:CEO\nORG:B\nEND:VCARD");
        assertEquals("A;CEO###B;", f.get("CONTACT_ORGANIZATION_WORK"));
        assertNull(f.get("CONTACT_LAST_NAME"));
    }

    @Test
    public void refusesMalformedOrEmptyCards() {
        assertFalse(parses(""));
        assertFalse(VCardParser.parseVCard(null, new Tag("", BarcodeType.BARCODE_TYPE_QR), null));
        assertFalse(parses("N:Doe;John\nTEL:1"));
        assertFalse(parses("BEGIN:VCARD\nVERSION:3.0\nTEL:1\n"));
        assertFalse(parses("BEGIN:VCARD\nVERSION:3.0\nTEL 1\nEND:VCARD"));
        assertFalse(parses("BEGIN:VCARD\nVERSION:4.0\nTEL:1\nEND:VCARD"));
        // A card whose properties are all unknown has no property to copy.
        assertFalse(parses("BEGIN:VCARD\nVERSION:3.0\nX-FOO:bar\nEND:VCARD"));
    }
}
