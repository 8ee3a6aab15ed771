package com.mivorio.dev485702.app442561;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Starts what links lead to: the app's own screens, and other apps. */
public final class IntentHelper {
    /** The page of an asset folder that a screen opens, a path starting with "/". */
    public static final String NAVIGATION_PAGE = "com.mivorio.dev485702.app442561.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * Opens an in-app link, mivorio://Screen/page.html: starts the screen of that class name with
     * the path as its NAVIGATION_PAGE. False when there is no such screen.
     */
    public static boolean openUri(Activity activity, Uri uri) {
        try {
            // The host is taken as a class name in the app's package. Any failure, such as a host
            // naming no class, gives false.
            Class<?> screen = Class.forName(activity.getPackageName() + "." + uri.getHost());
            Intent intent = new Intent(activity, screen);
            // A path of just "/" sets no NAVIGATION_PAGE.
            if (uri.getPath() != null && uri.getPath().length() > 1) {
                intent.putExtra(NAVIGATION_PAGE, uri.getPath());
            }
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A message to the number of an sms: or smsto: link, with the link's body text if it has one. */
    public static Intent createIntent(Uri uri, String scheme) {
        // Splits at the first "?" only: "12345?body=hi" gives number "12345" and query "body=hi".
        String[] parts = uri.getSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, parts[0], null));
        if (parts.length > 1) {
            for (String parameter : parts[1].split("&")) {
                if (parameter.startsWith("body=")) {
                    // The body is used as written, without URL decoding. With several body=
                    // parameters, the last wins.
                    intent.putExtra("sms_body", parameter.substring("body=".length()));
                }
            }
        }
        return intent;
    }

    /** Opens the address in another app; throws ActivityNotFoundException when none can. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // An activity started from a non-activity context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
