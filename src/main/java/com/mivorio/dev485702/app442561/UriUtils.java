package com.mivorio.dev485702.app442561;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** What a link is and how it is shown. */
public final class UriUtils {
    private UriUtils() {
    }

    /** An in-app link, with the mivorio scheme. */
    public static boolean isAppLink(Uri uri) {
        // The check is case-sensitive, and a link with no scheme gives null, so false.
        return "mivorio".equals(uri.getScheme());
    }

    /** A link the web view loads itself. */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        // A relative link has no scheme and is never a web link here.
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme);
    }

    public static String toDisplayString(Uri uri) {
        // Percent escapes are decoded for reading, so %20 shows as a space.
        return Uri.decode(uri.toString());
    }

    public static String formatForDisplay(String text) {
        // Wraps the text in double quotes; quotes inside it are left as they are.
        return "\"" + text + "\"";
    }

    /** The tel: link with the number's separators taken out. */
    public static Uri getPhoneNumber(Uri uri) {
        // Example: tel:555-0100 becomes tel:5550100.
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
