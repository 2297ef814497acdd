package com.garvofen.vcp;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses the first vCard (2.1 or 3.0) of a buffer into a list of properties. Properties of a type
 * that VcpPropertyType does not name (VERSION, X-..., ...) are skipped.
 */
public class VcpParser extends IVCardParser {
    private static final String[] PROPERTY_NAMES = { "N", "FN", "TEL", "EMAIL", "ADR", "URL", "BDAY",
            "TITLE", "ROLE", "ORG", "NOTE", "NICKNAME", "LABEL", "AGENT", "PHOTO", "LOGO" };

    @Override
    public VcpResult parse(byte[] buffer, VcpHandle handle) {
        if (buffer == null || handle == null) {
            return VcpResult.VcpResultInvArg;
        }
        handle.firstProperty = null;
        // ISO-8859-1 keeps every byte as one char; each value is decoded with its own charset.
        String[] physical = new String(buffer, StandardCharsets.ISO_8859_1).split("\r\n|\r|\n");
        VcpVCardVersion version = VcpVCardVersion.VcpVCardVersion21;
        for (String line : physical) {
            if (line.trim().toUpperCase(Locale.US).startsWith("VERSION:")) {
                String number = line.substring(line.indexOf(':') + 1).trim();
                if ("3.0".equals(number)) {
                    version = VcpVCardVersion.VcpVCardVersion30;
                } else if (!"2.1".equals(number)) {
                    return VcpResult.VcpResultFailed;
                }
                break;
            }
        }
        List<String> lines = unfold(physical, version);
        boolean begun = false;
        VcpProperty last = null;
        for (String line : lines) {
            if (line.trim().length() == 0) {
                continue;
            }
            int colon = line.indexOf(':');
            if (colon <= 0) {
                return VcpResult.VcpResultFailed;
            }
            String[] params = line.substring(0, colon).split(";");
            String name = params[0].substring(params[0].lastIndexOf('.') + 1).trim().toUpperCase(Locale.US);
            String rawValue = line.substring(colon + 1);
            if (!begun) {
                begun = "BEGIN".equals(name) && "VCARD".equalsIgnoreCase(rawValue.trim());
                continue;
            }
            if ("END".equals(name) && "VCARD".equalsIgnoreCase(rawValue.trim())) {
                return VcpResult.VcpResultSuccess;
            }
            VcpProperty property = createProperty(name, params, rawValue, version);
            if (property == null) {
                continue;
            }
            if (last == null) {
                handle.firstProperty = property;
            } else {
                last.next = property;
            }
            last = property;
        }
        // No BEGIN:VCARD, or no END:VCARD after it.
        handle.firstProperty = null;
        return VcpResult.VcpResultFailed;
    }

    @Override
    public String getValue(VcpProperty p) {
        return p == null ? null : p.value;
    }

    @Override
    public String getValue(VcpProperty p, int qualifier) {
        if (p == null || qualifier < 0 || qualifier >= p.components.length) {
            return null;
        }
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < p.components[qualifier].length; i++) {
            joined.append(i == 0 ? "" : ",").append(p.components[qualifier][i]);
        }
        return joined.length() == 0 ? null : joined.toString();
    }

    @Override
    public String getValue(VcpProperty p, int i, int j) {
        if (p == null || i < 0 || i >= p.components.length || j < 0 || j >= p.components[i].length) {
            return null;
        }
        return p.components[i][j].length() == 0 ? null : p.components[i][j];
    }

    // 3.0 drops the line break and the one blank that starts a folded line; 2.1 drops only the
    // break. A quoted-printable value that ends with '=' goes on on the next line.
    private static List<String> unfold(String[] physical, VcpVCardVersion version) {
        List<String> lines = new ArrayList<String>();
        for (String line : physical) {
            int last = lines.size() - 1;
            if (last >= 0 && line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                lines.set(last, lines.get(last) + (version == VcpVCardVersion.VcpVCardVersion30 ? line.substring(1) : line));
            } else if (last >= 0 && isQuotedPrintable(lines.get(last)) && lines.get(last).endsWith("=")) {
                String previous = lines.get(last);
                lines.set(last, previous.substring(0, previous.length() - 1) + line);
            } else {
                lines.add(line);
            }
        }
        return lines;
    }

    private static boolean isQuotedPrintable(String line) {
        int colon = line.indexOf(':');
        return colon > 0 && line.substring(0, colon).toUpperCase(Locale.US).contains("QUOTED-PRINTABLE");
    }

    private static VcpProperty createProperty(String name, String[] params, String rawValue, VcpVCardVersion version) {
        VcpProperty property = new VcpProperty();
        for (int code = 0; code < PROPERTY_NAMES.length; code++) {
            if (PROPERTY_NAMES[code].equals(name)) {
                property.type = VcpPropertyType.fromCode(code);
            }
        }
        if (property.type == null) {
            return null;
        }
        String encoding = "";
        Charset charset = StandardCharsets.UTF_8;
        for (int i = 1; i < params.length; i++) {
            String param = params[i].trim();
            int equals = param.indexOf('=');
            String key = equals < 0 ? "TYPE" : param.substring(0, equals).trim().toUpperCase(Locale.US);
            String values = equals < 0 ? param : param.substring(equals + 1);
            if ("ENCODING".equals(key)) {
                encoding = values.trim().toUpperCase(Locale.US);
            } else if ("CHARSET".equals(key)) {
                try {
                    charset = Charset.forName(values.trim());
                } catch (RuntimeException e) {
                    charset = StandardCharsets.UTF_8;
                }
            } else if ("TYPE".equals(key)) {
                for (String qualifier : values.split(",")) {
                    addQualifier(property.qualifiers, qualifier.trim());
                }
            }
        }
        byte[] bytes = rawValue.getBytes(StandardCharsets.ISO_8859_1);
        if ("QUOTED-PRINTABLE".equals(encoding)) {
            bytes = decodeQuotedPrintable(bytes);
        }
        String value = new String(bytes, charset);
        if ("BASE64".equals(encoding) || "B".equals(encoding)) {
            property.value = value;
            property.components = new String[][] { { value } };
            return property;
        }
        boolean v30 = version == VcpVCardVersion.VcpVCardVersion30;
        List<String> parts = split(value, ';');
        property.components = new String[parts.size()][];
        for (int i = 0; i < parts.size(); i++) {
            List<String> items = v30 ? split(parts.get(i), ',') : java.util.Collections.singletonList(parts.get(i));
            property.components[i] = new String[items.size()];
            for (int j = 0; j < items.size(); j++) {
                property.components[i][j] = unescape(items.get(j), v30);
            }
        }
        property.value = unescape(value, v30);
        if (property.type == VcpPropertyType.VcpPropertyTypeN) {
            // The card orders N as family;given;middle;prefix;suffix, VcpNCompoundIndex as given,
            // family, middle, suffix, prefix.
            int[] cardPositions = { 1, 0, 2, 4, 3 };
            String[][] card = property.components;
            property.components = new String[cardPositions.length][];
            for (int i = 0; i < cardPositions.length; i++) {
                property.components[i] = cardPositions[i] < card.length ? card[cardPositions[i]] : new String[0];
            }
        }
        return property;
    }

    private static void addQualifier(VcpQualifierFlag flags, String qualifier) {
        for (VcpQualifierType type : VcpQualifierType.values()) {
            if (type != VcpQualifierType.VcpQualifierTypesCount
                    && type.name().substring("VcpQualifierType".length()).equalsIgnoreCase(qualifier)) {
                flags.add(type);
            }
        }
    }

    // Splits on each separator that no backslash escapes; the escapes stay for unescape.
    private static List<String> split(String value, char separator) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == separator) {
                parts.add(value.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(value.substring(start));
        return parts;
    }

    // 3.0 escapes '\\', ';', ',' and newlines ("\n"); 2.1 escapes only ';'.
    private static String unescape(String value, boolean v30) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            char n = i + 1 < value.length() ? value.charAt(i + 1) : 0;
            if (c == '\\' && (n == ';' || (v30 && (n == ',' || n == '\\')))) {
                out.append(n);
                i++;
            } else if (c == '\\' && v30 && (n == 'n' || n == 'N')) {
                out.append('\n');
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static byte[] decodeQuotedPrintable(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
        for (int i = 0; i < in.length; i++) {
            int high = i + 2 < in.length ? Character.digit(in[i + 1], 16) : -1;
            int low = i + 2 < in.length ? Character.digit(in[i + 2], 16) : -1;
            if (in[i] == '=' && high >= 0 && low >= 0) {
                out.write(high * 16 + low);
                i += 2;
            } else {
                out.write(in[i]);
            }
        }
        return out.toByteArray();
    }
}
