/*
 * Collects the attributes of one native code clause and turns them into an LDAP-style filter.
 * Callers add values through set, where OS names, processors and languages build up in lists while
 * the OS version range and selection filter keep only the last value. generateFilter then ANDs all
 * present parts together.
 */
package com.zalnoren.mbs.impl.framework;

import java.util.ArrayList;
import java.util.List;

class NativeHeaderClause {

    private List<String> osNames = new ArrayList<String>(4); // String
    private List<String> processorAliases = new ArrayList<String>(4); // String
    private List<String> languages = new ArrayList<String>(2); // String
    private org.osgi.framework.VersionRange osVersion;
    private String selectionFilter;
    /**
     * Cleared by each recognised type code in set; an unknown code leaves it unchanged.
     */
    boolean isEmpty = true;

    String generateFilter() {
        StringBuffer sb = new StringBuffer("(&");
        if (!osNames.isEmpty()) {
            appendSubFilter(sb, "osgi.native.osname", osNames);
        }

        if (!processorAliases.isEmpty()) {
            appendSubFilter(sb, "osgi.native.processor", processorAliases);
        }

        if (!languages.isEmpty()) {
            appendSubFilter(sb, "osgi.native.language", languages);
        }

        if (osVersion != null) {
            sb.append(osVersion.toFilterString("osgi.native.osversion"));
        }

        if (selectionFilter != null) {
            sb.append(selectionFilter);
        }

        sb.append(')');
        // A clause with nothing set yields just "(&)", three characters, so it returns the empty
        // string; one OS name linux gives "(&(osgi.native.osname~=linux))".
        return sb.length() > 3 ? sb.toString() : "";
    }


    private void appendSubFilter(StringBuffer sb, String key, List<String> items) {
        // Several values for one key are wrapped in an OR, while a single value stands alone; each
        // value uses the ~= approximate-match operator.
        if (items.size() > 1) {
            sb.append("(|");
        }
        for (String item : items) {
            sb.append('(' + key + "~=" + item + ')');
        }

        if (items.size() > 1) {
            sb.append(')');
        }
    }

    // type: 0 - os name, 1 - processor, 2 - os version, 3 - language, 4 - selection filter
    void set(int type, String value) {
        switch (type) {
            case 0:
                osNames.add(value);
                isEmpty = false;
                break;

            case 1:
                processorAliases.add(value);
                isEmpty = false;
                break;

            case 2:
                // Parsed as a version range at once, so a malformed value makes VersionRange throw
                // here.
                osVersion = new org.osgi.framework.VersionRange(value);
                isEmpty = false;
                break;

            case 3:
               languages.add(value);
                isEmpty = false;
                break;

            case 4:
                this.selectionFilter = value;
                isEmpty = false;
                break;
        }
    }
}
