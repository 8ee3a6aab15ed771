package android.support.v4.content;

import android.content.Context;

/** Stand-in for the support library's ContextCompat: the framework Context does the work. */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }
}
