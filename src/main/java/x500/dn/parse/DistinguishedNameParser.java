package x500.dn.parse;

import javax.security.auth.x500.X500Principal;

/**
 * Looks up attribute values in a distinguished name in RFC 2253 format.
 */
final class DistinguishedNameParser {

    /**
     * Parse state shared by the read methods and reset on every getAttributeValue call. writePos
     * never passes cursor, because escapes only shrink the text.
     */
    private int cursor;
    private int tokenStart;
    private int writePos;


    private char[] chars;
    private final String dn;
    private final int length;
    private int trailingSpaceStart;//record trailing whitespace start pos

    public DistinguishedNameParser(X500Principal principal) {
        // Only the RFC 2253 form is parsed: separators ',', '+' or ';', escapes with '\', quoted
        // values and '#' hex values.
        dn = principal.getName("RFC2253");
        length = dn.length();
    }

    /**
     * Returns the byte value of the specified two hex characters.
     */
    private int readHexByte(int start) {
        // Two characters are needed, at start and start + 1.
        if (start + 1 >= length) {
            throw new IllegalStateException("Malformed DN: " + dn);
        }

        int highNibble;
        int lowNibble;
        char c = chars[start];

        if (c >= '0' && c <='9') {
            highNibble = c - '0';
        } else if (c >= 'a' && c <='f') {
            // 'a' is 97, so 97 - 87 = 10.
            highNibble = c - 87;
        } else if (c >= 'A' && c <='F') {
            // 'A' is 65, so 65 - 55 = 10.
            highNibble = c - 55;
        } else {
            throw new IllegalStateException("Malformed DN: " + dn);
        }

        c = chars[start + 1];

        if (c >= '0' && c <='9') {
            lowNibble = c - '0';
        } else if (c >= 'a' && c <='f') {
            lowNibble = c - 87;
        } else if (c >= 'A' && c <='F') {
            lowNibble = c - 55;
        } else {
            throw new IllegalStateException("Malformed DN: " + dn);
        }

        // Example: "3F" gives (3 << 4) + 15 = 63.
        return (highNibble << 4) + lowNibble;
    }

    /**
     * Reads an unquoted attribute value, resolving escapes in place.
     */
    private String readPlainValue() {
        // Output is written back into chars over text already read. dn itself is left as it is.
        tokenStart = writePos = cursor;
        loop:
        while (cursor < length) {
            switch (chars[cursor]) {
                case ',':
                case '+':
                case ';':
                    break loop;
                case '\\':
                    //'\' cannot be the last character
                    chars[writePos++] = readEscapedChar();
                    // readEscapedChar leaves cursor on the last character it used, so step past
                    // it.
                    cursor++;
                    break;
                case ' ':
                    //process whitespace, trailing unescaped whitespace is trimmed
                    trailingSpaceStart = writePos;
                    chars[writePos++] = chars[cursor++];

                    while (cursor < length && chars[cursor] == ' ') {
                        chars[writePos++] = chars[cursor++];
                    }
                    if (cursor == length || chars[cursor] == ',' ||
                            chars[cursor] == '+' || chars[cursor] == ';') {
                        // Example: "a b  ," gives "a b". Spaces inside the value are kept.
                        return new String(chars, tokenStart, trailingSpaceStart - tokenStart);
                    }
                    break;

                default:
                    chars[writePos++] = chars[cursor++];
            }
        }

        // Cursor is left on the separator or at length, which the caller checks.
        return new String(chars, tokenStart, writePos - tokenStart);
    }

    /**
     * Reads an escape sequence (rfc2253 section 2.4) and returns the equivalent character.
     */
    private char readEscapedChar() {
        // Cursor starts on the backslash. It is left on the last character of the escape.
        cursor++;
        if (cursor == length) {
            throw new IllegalStateException("Unexpected end of DN: " + dn);
        }

        switch (chars[cursor]) {
            case ' ':
            case '%':
            case '\\':
            case '_':
            case '"':
            case '#':
            case '*':
            case '+':
            case ',':
            case ';':
            case '<':
            case '=':
            case '>':
                return chars[cursor];
            default:
                // Anything else must be two hex digits, e.g. "\41" gives 'A'.
                return readHexEscapedChar();
        }
    }

    private char readHexEscapedChar() {
        int b = readHexByte(cursor);
        cursor++;

        //check for single byte character
        if (b < 0x80) {
            return (char) b;
        }
        if (b < 0xc0 || b > 0xf7) {
            //invalid byte, the valid range is 0xc0~0xf7
            return '?';
        }

        int val;
        int n;
        // The lead byte sets how many escaped continuation bytes follow: 0xc0-0xdf one, 0xe0-0xef
        // two, 0xf0-0xf7 three.
        if (b <= 0xdf) {
            n = 1;
            val = b & 0x1f;
        } else if (b <= 0xef) {
            n = 2;
            val = b & 0x0f;
        } else {
            n = 3;
            val = b & 0x07;
        }

        for (int i = 0; i < n; i++) {
            cursor++;
            // Each continuation byte must be another "\hh" pair. If not, the result is '?'.
            if (cursor == length || chars[cursor] != '\\') {
                return '?';
            }

            cursor++;
            int x = readHexByte(cursor);
            cursor++;

            //mask off the highest two bits
            if ((x & 0xc0) != 0x80) {
                return '?';
            }
            //add the six bits
            val = (val << 6) + (x & 0x3f);
        }
        return (char) val;
    }

    private String readHexString() {
        //need '#' plus at least four more characters
        if (cursor + 4 >= length) {
            throw new IllegalStateException("Unexpected end of DN: " + dn);
        }
        tokenStart = cursor;
        //record hex string
        do {
            // The value ends at end of input or at a separator. writePos marks its end, not
            // counting any trailing spaces.
            if (++cursor == length || chars[cursor] == '+' ||
                    chars[cursor] == ',' || chars[cursor] == ';') {
                writePos = cursor;
                break;
            }
            //process whitespace
            if (chars[cursor] == ' ') {
                writePos = cursor; //actual string length
                do {
                    cursor++;
                } while (cursor < length && chars[cursor] == ' ');
                break;
            }
            if (chars[cursor] >= 'A' && chars[cursor] <= 'F') {
                // This changes the returned text: "#04020A0B" comes back as "#04020a0b".
                chars[cursor] += 32; //transfer to lower case
            }
            continue;
        } while (true);

        // The count includes the '#'. "#0401" gives 5, which decodes to 2 bytes.
        int byteLen = (writePos - tokenStart);
        //the hex digits after '#' must be an even count of at least four
        if (byteLen < 5 || (byteLen & 0x01) == 0) {
            throw new IllegalStateException("Unexpected end of DN: " + dn);
        }

        int offset = tokenStart + 1;
        byte[] encoded = new byte[byteLen / 2];

        for (int i = 0; i < encoded.length; i++) {
            // A pair that is not hex makes readHexByte throw.
            encoded[i] = (byte) readHexByte(offset);
            offset += 2;
        }

        //return string with '#' included
        return new String(chars, tokenStart, byteLen);
    }

    private String readKeyword() {
        //OID, keyword, and whitespace chars are ASCII chars
        while (cursor < length && chars[cursor] == ' ') {
            cursor++;
        }
        // null means only spaces were left, so there are no more attribute types.
        if (cursor == length) {
            return null;
        }
        tokenStart = cursor;
        //  Set pos to point after the keyword
        do {
            cursor++;
        } while (cursor < length && chars[cursor] != '=' && chars[cursor] != ' ');
        if (cursor >= length) {
            throw new IllegalStateException("Unexpected end of DN: " + dn);
        }
        // writePos marks the end of the keyword, so spaces before '=' are not part of it.
        writePos = cursor;

        if (chars[cursor] == ' ') {
            //process whitespace between keyword and '='
            while (cursor < length && chars[cursor] != '=' && chars[cursor] == ' ') {
                cursor++;
            }
            if (chars[cursor] != '=' || cursor == length) {
                throw new IllegalStateException("Unexpected end of DN: " + dn);
            }
        }
        //skip '=' char
        while (++cursor < length && chars[cursor] == ' ') {
            //advance cursor to value
        }
        char c;
        if (((writePos - tokenStart) > 4) && (chars[tokenStart + 3] == '.') &&
                (((c = chars[tokenStart]) == 'O') || (c == 'o')) &&
                (((c = chars[tokenStart + 1]) == 'I') || (c == 'i')) &&
                (((c = chars[tokenStart + 2]) == 'D') || (c == 'd'))) {
            tokenStart += 4; //'oid' or 'OID' or 'oiD' string prefix skipped
        }
        return new String(chars, tokenStart, writePos - tokenStart);
    }

    private String readQuotedValue() {
        // Skips the opening quote. Inside quotes, spaces are kept as they are and only escapes are
        // resolved.
        tokenStart = ++cursor;
        writePos = cursor;
        //write pos and offset can be different
        write:
        while (true) {
            if (cursor == length) {
                throw new IllegalStateException("Unexpected end of DN: " + dn);
            }
            switch (chars[cursor]) {
                case '"':
                    break write;
                case '\\':
                    chars[writePos] = readEscapedChar();
                    break;
                default:
                    chars[writePos] = chars[cursor];
                    break;
            }
            cursor++;
            writePos++;
        }
            // Steps past the closing quote and any spaces, so cursor lands on a separator or at
            // length.
            do {
                cursor++;
            } while (cursor < length && chars[cursor] == ' ');
        return new String(chars, tokenStart, writePos - tokenStart);
    }

    /**
     * Returns the value of the specified Attribute Type from the distinguished name,
     * or {@code null} if the specified Attribute Type is not present in the distinguished name.
     */
    public String getAttributeValue(String attributeType) {
        cursor = tokenStart = writePos = trailingSpaceStart = 0;
        // A fresh copy is needed on every call, because an earlier parse overwrote chars in place.
        chars = dn.toCharArray();

        String keyword = readKeyword();
        if (keyword == null) {
            return null;
        }

        String attValue;

        do {
            // '=' at the very end of the DN with no value.
            if (cursor == length) {
                return null;
            }

            switch (chars[cursor]) {
                case '"':
                    attValue = readQuotedValue();
                    break;
                case '#':
                    attValue = readHexString();
                    break;
                case '+':
                case ',':
                case ';':
                    // The separator follows '=' directly, so the value is empty. Cursor stays on
                    // the separator for the check below.
                    attValue = "";
                    break;
                default:
                    attValue = readPlainValue();
                    break;
            }

            // Case-insensitive match. The first match in string order wins, and '+' inside a
            // multi-valued RDN counts like ','.
            if (attributeType.equalsIgnoreCase(keyword)) {
                return attValue;
            }

            //cursor points to the separator ',' ';' or '+'
            if (cursor >= length) {
                return null;
            }
            if ((chars[cursor] != ',') && (chars[cursor] != ';') &&
                    (chars[cursor] != '+')) {
                throw new IllegalStateException("Malformed DN: " + dn);
            }
            cursor++;
        } while ((keyword = readKeyword()) != null);

        // A separator followed by only spaces.
        throw new IllegalStateException("Malformed DN: " + dn);
    }
}
