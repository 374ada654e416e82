// Plain stand-in for the SIP SDK: parsing of SIP contacts such as "Name" <sip:user@domain;transport=tcp>.
package org.welrivel.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parts that are absent are "" (never null). */
public class SipUri {
    // optional "display name", optional <, optional scheme:, user or host, optional @domain, ;params, optional >
    private static final Pattern CONTACT = Pattern.compile(
            "^\\s*(?:\"?([^\"<]*?)\"?\\s*)?<?(?:(sips?|tel):)?([^@>;<\"\\s]*)(?:@([^>;\\s]*))?((?:;[^>]*)?)>?\\s*$");

    public static class ParsedSipContactInfos {
        public String displayName = "";
        public String userName = "";
        public String domain = "";
        public String scheme = "";
        public String transport = "";

        /** scheme:user@domain;transport=x in angle brackets, with the display name in front if asked. */
        public String toString(boolean includeDisplayName) {
            StringBuilder sb = new StringBuilder();
            if (includeDisplayName && !displayName.isEmpty()) {
                sb.append('"').append(displayName).append("\" ");
            }
            sb.append('<');
            if (!scheme.isEmpty()) sb.append(scheme).append(':');
            sb.append(userName);
            if (!domain.isEmpty()) sb.append('@').append(domain);
            if (!transport.isEmpty()) sb.append(";transport=").append(transport.toLowerCase());
            return sb.append('>').toString();
        }
    }

    public static class ParsedSipUriInfos {
        public String scheme = "";
        public String domain = "";
    }

    public static ParsedSipContactInfos parseSipContact(String contact) {
        ParsedSipContactInfos infos = new ParsedSipContactInfos();
        Matcher m = CONTACT.matcher(contact == null ? "" : contact);
        if (m.matches()) {
            infos.displayName = part(m.group(1));
            infos.scheme = part(m.group(2));
            infos.userName = part(m.group(3));
            infos.domain = part(m.group(4));
            Matcher t = Pattern.compile(";transport=([^;]+)", Pattern.CASE_INSENSITIVE).matcher(part(m.group(5)));
            if (t.find()) infos.transport = t.group(1);
        }
        return infos;
    }

    /** "sip:domain" gives scheme "sip" and domain "domain". */
    public static ParsedSipUriInfos parseSipUri(String uri) {
        ParsedSipUriInfos infos = new ParsedSipUriInfos();
        ParsedSipContactInfos c = parseSipContact(uri);
        infos.scheme = c.scheme;
        infos.domain = c.domain.isEmpty() ? c.userName : c.domain;
        return infos;
    }

    public static String getSipNumberSimpleContact(String contact) {
        return parseSipContact(contact).userName;
    }

    /** The display name, or the user part when there is none. */
    public static String getDisplayedSimpleContact(String contact) {
        ParsedSipContactInfos c = parseSipContact(contact);
        return c.displayName.isEmpty() ? c.userName : c.displayName;
    }

    private static String part(String s) {
        return s == null ? "" : s.trim();
    }
}
