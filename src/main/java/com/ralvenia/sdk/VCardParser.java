/*
 * Parses vCard text into contact fields stored in a Tag's field map. parseVCard creates a parser
 * through reflection and runs it over the text. It then walks the resulting linked list of
 * properties. Each property goes first to extractName, then through a fixed sequence of
 * extractValue and extractAddress calls, stopping at the first one that accepts it. Those helpers
 * match on property type and qualifier flags and write through storeField, which either replaces a
 * field or joins repeated values with "###". ORG and TITLE values are collected on the side and
 * paired by position into CONTACT_ORGANIZATION_WORK after the walk.
 */
package com.ralvenia.sdk;

import android.content.Context;

import com.ralvenia.sdk.barcode.Tag;
import com.garvofen.vcp.IVCardParser;
import com.garvofen.vcp.IVCardParser.VcpPropertyType;
import com.garvofen.vcp.VcpParseResult;
import com.garvofen.vcp.VcpProperty;
import com.garvofen.vcp.VcpQualifierFlag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps no state between calls: every method is static and all results go into the Tag passed in.
 */
final class VCardParser {
    /**
     * Looks the parser class up by name at run time. It returns null if the class is absent, does
     * not implement IVCardParser, lacks a public no-argument constructor, or its constructor
     * throws, because every Throwable is swallowed.
     */
    private static IVCardParser instantiateParser() {
        IVCardParser iVCardParser = null;
        try {
            iVCardParser = (IVCardParser) Class.forName("com.garvofen.vcp.VcpParser").asSubclass(IVCardParser.class).getConstructor(new Class[0]).newInstance(new Object[0]);
        } catch (Throwable th) {
        }
        return iVCardParser;
    }

    // Turns an eight-digit YYYYMMDD date into YYYY-MM-DD.
    private static String formatBirthday(String bday) {
        // Any other length, such as an already dashed "1985-03-12", is returned unchanged. The
        // characters themselves are not checked, so any eight characters are split 4-2-2.
        if (bday.length() != 8) {
            return bday;
        }
        // For "19850312" this yields "1985-03-12".
        return new StringBuilder(String.valueOf(bday.substring(0, 4))).append("-").append(bday.substring(4, 6)).append("-").append(bday.substring(6, 8)).toString();
    }

    // When appending, several values of one field are joined with "###".
    private static void storeField(Tag tag, String field, String value, boolean append) {
        // Writes into the map returned by tag.getFields(). A missing key is first seeded with an
        // empty string so the append branch can read it.
        Map<String, String> fields = tag.getFields();
        if (!fields.containsKey(field)) {
            fields.put(field, "");
        }
        // Without append the value replaces whatever is there, so the last property that reaches a
        // non-appending field wins.
        if (!append) {
            fields.put(field, value);
            return;
        }
        String oldValue = (String) fields.get(field);
        // The separator only goes between values, so the first append leaves no leading "###": ""
        // plus "555" gives "555", then adding "666" gives "555###666".
        if (oldValue.length() != 0) {
            oldValue = new StringBuilder(String.valueOf(oldValue)).append("###").toString();
        }
        fields.put(field, new StringBuilder(String.valueOf(oldValue)).append(value).toString());
    }

    /**
     * Fills tag's fields from the vCard text and returns false when parsing fails, throws, or
     * yields no properties. Once the walk over all properties completes, it returns true.
     */
    public static boolean parseVCard(Context androidContext, Tag tag, String vcard) {
        // If no parser could be created this is null, and the parse call below then throws inside
        // the try, so the method returns false.
        IVCardParser vcardParser = instantiateParser();
        VcpParseResult vcpParseResult = new VcpParseResult();
        try {
            // The text is turned to bytes with the platform default charset. A result other than
            // VcpResultSuccess, or success with no first property, is treated as failure.
            if (IVCardParser.VcpResult.VcpResultSuccess != vcardParser.parse(vcard.getBytes(), vcpParseResult) || vcpParseResult.firstProperty == null) {
                vcpParseResult = null;
            }
        } catch (Throwable th) {
            vcpParseResult = null;
        }
        if (vcpParseResult == null) {
            return false;
        }
        if (vcpParseResult == null || vcpParseResult.firstProperty == null) {
            return false;
        }
        // ORG and TITLE values are held back instead of stored directly, so they can be paired by
        // position after every property has been seen.
        List<String> orgArray = new ArrayList<String>();
        List<String> titleArray = new ArrayList();
        // Properties form a singly linked list through next. Each one is handed down the chain
        // below until a helper claims it, so the order of the tests decides which field a property
        // lands in.
        for (VcpProperty current = vcpParseResult.firstProperty; current != null; current = current.next) {
            if (!extractName(androidContext, vcardParser, current, tag)) {
                // TEL tests run from most to least specific, because a helper accepts a property
                // whose flags contain all of params, with extra flags allowed. A TEL with HOME and
                // FAX is taken here as CONTACT_FAX_HOME before the plain FAX test can claim it. A
                // TEL with HOME and CELL goes to CONTACT_PHONE_MOBILE, because the cell tests come
                // before the home tests.
                if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeTel, VcpQualifierFlag.VcpQualifierFlagHome | VcpQualifierFlag.VcpQualifierFlagFax, tag, "CONTACT_FAX_HOME", true)) {
                    if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeTel, VcpQualifierFlag.VcpQualifierFlagWork | VcpQualifierFlag.VcpQualifierFlagFax, tag, "CONTACT_FAX_WORK", true)) {
                        if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeTel, VcpQualifierFlag.VcpQualifierFlagFax, tag, "CONTACT_FAX_OTHER", true)) {
                            if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeTel, VcpQualifierFlag.VcpQualifierFlagHome | VcpQualifierFlag.VcpQualifierFlagCell, tag, "CONTACT_PHONE_MOBILE", true)) {
                                if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeTel, VcpQualifierFlag.VcpQualifierFlagWork | VcpQualifierFlag.VcpQualifierFlagCell, tag, "CONTACT_PHONE_MOBILE", true)) {
                                    if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeTel, VcpQualifierFlag.VcpQualifierFlagCell, tag, "CONTACT_PHONE_MOBILE", true)) {
                                        if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeTel, VcpQualifierFlag.VcpQualifierFlagCell, tag, "CONTACT_PHONE_MOBILE", true)) {
                                            if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeTel, VcpQualifierFlag.VcpQualifierFlagPager, tag, "CONTACT_PHONE_PAGER", true)) {
                                                if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeTel, VcpQualifierFlag.VcpQualifierFlagVoice | VcpQualifierFlag.VcpQualifierFlagHome, tag, "CONTACT_PHONE_HOME", true)) {
                                                    if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeTel, VcpQualifierFlag.VcpQualifierFlagHome, tag, "CONTACT_PHONE_HOME", true)) {
                                                        if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeTel, VcpQualifierFlag.VcpQualifierFlagVoice | VcpQualifierFlag.VcpQualifierFlagWork, tag, "CONTACT_PHONE_WORK", true)) {
                                                            if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeTel, VcpQualifierFlag.VcpQualifierFlagWork, tag, "CONTACT_PHONE_WORK", true)) {
                                                                // A TEL marked only VOICE is filed as a home phone,
                                                                // while VOICE with WORK was already taken above.
                                                                if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeTel, VcpQualifierFlag.VcpQualifierFlagVoice, tag, "CONTACT_PHONE_HOME", true)) {
                                                                    // With params 0 this accepts any TEL not taken
                                                                    // above, so it follows every narrower TEL test.
                                                                    if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeTel, 0, tag, "CONTACT_PHONE_OTHER", true)) {
                                                                        // EMAIL follows the same pattern: HOME, then WORK,
                                                                        // then INTERNET, then params 0 as a catch-all. The
                                                                        // last two both feed CONTACT_EMAIL_OTHER, and an
                                                                        // EMAIL with HOME and INTERNET lands in
                                                                        // CONTACT_EMAIL_HOME.
                                                                        if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeEmail, VcpQualifierFlag.VcpQualifierFlagHome, tag, "CONTACT_EMAIL_HOME", true)) {
                                                                            if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeEmail, VcpQualifierFlag.VcpQualifierFlagWork, tag, "CONTACT_EMAIL_WORK", true)) {
                                                                                if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeEmail, VcpQualifierFlag.VcpQualifierFlagInternet, tag, "CONTACT_EMAIL_OTHER", true)) {
                                                                                    if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeEmail, 0, tag, "CONTACT_EMAIL_OTHER", true)) {
                                                                                        // Nickname, birthday, URL and note use append false,
                                                                                        // so a later property of the same kind replaces an
                                                                                        // earlier one instead of joining it.
                                                                                        if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeNickname, 0, tag, "CONTACT_NICKNAME", false)) {
                                                                                            if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeBday, 0, tag, "CONTACT_BIRTHDAY", false)) {
                                                                                                if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeUrl, VcpQualifierFlag.VcpQualifierFlagHome, tag, "CONTACT_WEBSITE_PERSIONAL", false)) {
                                                                                                    if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeUrl, VcpQualifierFlag.VcpQualifierFlagWork, tag, "CONTACT_WEBSITE_WORK", false)) {
                                                                                                        if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeUrl, 0, tag, "CONTACT_WEBSITE_OTHER", false)) {
                                                                                                            if (!extractValue(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeNote, 0, tag, "CONTACT_NOTE", false)) {
                                                                                                                // Addresses append, so two HOME addresses end up in
                                                                                                                // one field separated by "###".
                                                                                                                if (!extractAddress(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeAdr, VcpQualifierFlag.VcpQualifierFlagHome, tag, "CONTACT_ADDRESS_HOME", true)) {
                                                                                                                    if (!extractAddress(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeAdr, VcpQualifierFlag.VcpQualifierFlagWork, tag, "CONTACT_ADDRESS_WORK", true)) {
                                                                                                                        if (!extractAddress(androidContext, vcardParser, current, VcpPropertyType.VcpPropertyTypeAdr, 0, tag, "CONTACT_ADDRESS_OTHER", true)) {
                                                                                                                            // Unlike the helpers, ORG and TITLE need the flags
                                                                                                                            // to be exactly zero, so an ORG carrying any
                                                                                                                            // qualifier such as WORK is not collected. Only the
                                                                                                                            // name component of ORG is kept.
                                                                                                                            if (VcpPropertyType.VcpPropertyTypeOrg == current.type && current.qualifiers.getFlags() == 0) {
                                                                                                                                orgArray.add(vcardParser.getValue(current, IVCardParser.VcpOrgCompoundIndex.VcpOrgCompoundIndexName.getIndex()));
                                                                                                                            } else if (VcpPropertyType.VcpPropertyTypeTitle == current.type && current.qualifiers.getFlags() == 0) {
                                                                                                                                titleArray.add(vcardParser.getValue(current));
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Pairs the i-th ORG with the i-th TITLE, padding the shorter list with empty strings.
        // Orgs "A" and "B" with the single title "T" give "A;T" then "B;", stored as "A;T###B;".
        // Nothing is stored when both lists are empty.
        for (int i = 0; i < Math.max(orgArray.size(), titleArray.size()); i++) {
            String orgString = "";
            if (i < orgArray.size()) {
                orgString = (String) orgArray.get(i);
            }
            String title = "";
            if (i < titleArray.size()) {
                title = (String) titleArray.get(i);
            }
            storeField(tag, "CONTACT_ORGANIZATION_WORK", new StringBuilder(String.valueOf(orgString)).append(";").append(title).toString(), true);
        }
        return true;
    }

    /**
     * Handles the two name properties. It returns true for every N, and for FN unless reading or
     * splitting the value throws; a true result stops the chain in parseVCard.
     */
    private static boolean extractName(Context androidContext, IVCardParser vcardParser, VcpProperty prop, Tag tag) {
        if (VcpPropertyType.VcpPropertyTypeN == prop.type) {
            // Only the family and given components are read; other parts of N are not used.
            String family = vcardParser.getValue(prop, IVCardParser.VcpNCompoundIndex.VcpNCompoundIndexFamily.getIndex(), 0);
            String given = vcardParser.getValue(prop, IVCardParser.VcpNCompoundIndex.VcpNCompoundIndexGiven.getIndex(), 0);
            // Each part is stored only when present and replaces any earlier value, so a later N
            // or FN overwrites names set by an earlier one.
            if (given != null) {
                storeField(tag, "CONTACT_FIRST_NAME", given, false);
            }
            if (family != null) {
                storeField(tag, "CONTACT_LAST_NAME", family, false);
            }
            return true;
        } else if (VcpPropertyType.VcpPropertyTypeFn != prop.type) {
            return false;
        } else {
            // A null FN value makes split throw. The catch turns that into false, and the property
            // then matches none of the later tests in parseVCard, so it is ignored.
            try {
                // FN is split on runs of whitespace.
                String[] nameParts = vcardParser.getValue(prop).split("\\s+");
                if (nameParts != null) {
                    String lastName = "";
                    String firstName = "";
                    // The last whitespace-separated token becomes the last name and all others go
                    // to firstName. "Jean Paul Sartre" gives "Jean Paul" and "Sartre", and a
                    // single token "Cher" gives "Cher" with no last name.
                    for (int i = 0; i < nameParts.length; i++) {
                        if (nameParts.length <= 1 || i != nameParts.length - 1) {
                            // Each token is prefixed with a space, which the trim after the loop
                            // removes. That trim also drops the empty first token that split
                            // produces when FN begins with whitespace.
                            firstName = new StringBuilder(String.valueOf(firstName)).append(" ").append(nameParts[i].trim()).toString();
                        } else {
                            lastName = nameParts[i].trim();
                        }
                    }
                    firstName = firstName.trim();
                    // Empty parts are skipped, so a single-token FN leaves in place any last name
                    // from an earlier N.
                    if (lastName.length() > 0) {
                        storeField(tag, "CONTACT_LAST_NAME", lastName, false);
                    }
                    if (firstName.length() > 0) {
                        storeField(tag, "CONTACT_FIRST_NAME", firstName, false);
                    }
                    return true;
                }
            } catch (Throwable th) {
            }
            return false;
        }
    }

    /**
     * Builds six components in the order PO box, street, city, state, zip, country, each preceded
     * by a semicolon even when its value is null, so positions stay fixed. With street "1 Main
     * St", city "Springfield", zip "12345" and country "US" the result is ";;1 Main
     * St;Springfield;;12345;US".
     */
    private static boolean extractAddress(Context androidContext, IVCardParser vcardParser, VcpProperty prop, VcpPropertyType type, int params, Tag tag, String fieldname, boolean append) {
        // Like extractValue, this needs the flags to include every flag in params, extra flags
        // allowed. So a HOME address that also has POSTAL is taken by the HOME call.
        if (type != prop.type || params != (prop.qualifiers.getFlags() & params)) {
            return false;
        }
        StringBuilder addrValue = new StringBuilder();
        String value = vcardParser.getValue(prop, IVCardParser.VcpAddrCompoundIndex.VcpAddrCompoundIndexPostOfficeBox.getIndex());
        addrValue.append(";");
        if (value != null) {
            addrValue.append(value);
        }
        value = vcardParser.getValue(prop, IVCardParser.VcpAddrCompoundIndex.VcpAddrCompoundIndexStreet.getIndex());
        addrValue.append(";");
        if (value != null) {
            addrValue.append(value);
        }
        value = vcardParser.getValue(prop, IVCardParser.VcpAddrCompoundIndex.VcpAddrCompoundIndexCity.getIndex());
        addrValue.append(";");
        if (value != null) {
            addrValue.append(value);
        }
        value = vcardParser.getValue(prop, IVCardParser.VcpAddrCompoundIndex.VcpAddrCompoundIndexState.getIndex());
        addrValue.append(";");
        if (value != null) {
            addrValue.append(value);
        }
        value = vcardParser.getValue(prop, IVCardParser.VcpAddrCompoundIndex.VcpAddrCompoundIndexZip.getIndex());
        addrValue.append(";");
        if (value != null) {
            addrValue.append(value);
        }
        value = vcardParser.getValue(prop, IVCardParser.VcpAddrCompoundIndex.VcpAddrCompoundIndexCountry.getIndex());
        addrValue.append(";");
        if (value != null) {
            addrValue.append(value);
        }
        storeField(tag, fieldname, addrValue.toString(), append);
        return true;
    }

    /**
     * Accepts prop when its type equals type and its flags include every bit of params, so params
     * 0 matches any property of that type. For flags HOME|VOICE and params HOME, the AND gives
     * HOME, which matches; for params WORK the AND gives 0, which differs, so the property is
     * refused.
     */
    private static boolean extractValue(Context androidContext, IVCardParser vcardParser, VcpProperty prop, VcpPropertyType type, int params, Tag tag, String fieldname, boolean append) {
        if (type != prop.type || params != (prop.qualifiers.getFlags() & params)) {
            return false;
        }
        // Only birthdays are reformatted. The check reads prop.type, which already equals type at
        // this point.
        if (VcpPropertyType.VcpPropertyTypeBday == prop.type) {
            storeField(tag, fieldname, formatBirthday(vcardParser.getValue(prop)), append);
        } else {
            storeField(tag, fieldname, vcardParser.getValue(prop), append);
        }
        return true;
    }
}
