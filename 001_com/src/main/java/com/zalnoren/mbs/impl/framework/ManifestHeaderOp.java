package com.zalnoren.mbs.impl.framework;

class ManifestHeaderOp {
    private static final int REPLACE = 0;
    private static final int APPEND = 1;
    private static final int INSERT = 2;
    private static final int REMOVE = 3;

    private int type;
    private String prefix;
    private String suffix;

    /**
     * An empty value or "!" removes the header, a leading '+' appends the rest, otherwise the
     * value replaces the header or, if it holds an unescaped '*', wraps the old value around it.
     */
    ManifestHeaderOp(String value) {
        if (value.length() == 0 || "!".equals(value)) {
            type = REMOVE;
        } else {
            switch (value.charAt(0)) {
                case '+':
                    type = APPEND;
                    // "+" alone appends nothing, so the header is kept unchanged.
                    suffix = value.length() > 1 ? value.substring(1) : "";
                    break;
                default:
                    Object[] conv = convert(value);
                    value = (String)conv[0];
                    int ind = ((Integer)conv[1]).intValue();
                    if (ind == -1) {
                        type = REPLACE;
                        prefix = value;
                    } else {
                        type = INSERT;
                        // The first unescaped '*' is dropped; for "a*b" prefix is "a" and suffix
                        // is "b".
                        prefix = value.substring(0, ind);
                        suffix = value.substring(ind + 1);
                    }
            }
        }
    }

    /**
     * A missing manifest value counts as empty; null is returned only for REMOVE.
     */
    String getHeaderValue(String manifestValue) {
        if (manifestValue == null) {
            manifestValue = "";
        }
        switch (type) {
            case REPLACE:
                return prefix;
            case APPEND:
                return manifestValue + suffix;
            case INSERT:
                return prefix + manifestValue + suffix;
            default: //case REMOVE:
                return null;
        }
    }

    /**
     * Removes the escaping '\' characters from the value and finds the position
     * of the first unescaped '*', where the Manifest header value is to be
     * inserted. An escaped '\*' is kept as a plain '*' and does not mark a position.
     *  @param value the header operation value
     * @return length 2 Object[] : the unescaped String and the Integer position
     *         of the first unescaped '*', or -1 if there is none
     */
    private Object[] convert(String value) {
        StringBuffer sb = new StringBuffer();
        int pos = -1;
        char prev = value.charAt(0);
        if (prev != '\\') sb.append(prev);
        // A leading '*' can never be escaped, so it marks position 0.
        if (prev == '*') pos = 0;
        char c;
        for (int i = 1; i < value.length(); i++) {
            c = value.charAt(i);
            if (c == '*') {
                if (prev != '\\' && pos == -1) pos = sb.length();
                sb.append('*');
                prev = c;
            } else if (c == '\\') {
                if (prev == c) {
                    sb.append(c);
                    // Resetting prev after "\\" keeps a following '*' unescaped: "\\*" gives "\"
                    // and a position.
                    prev = 0;
                } else prev = c;
            } else {
                sb.append(c);
                prev = c;
            }
        }
        return new Object[] {sb.toString(), new Integer(pos)};
    }
}
