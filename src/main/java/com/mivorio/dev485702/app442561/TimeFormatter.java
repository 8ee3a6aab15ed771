package com.mivorio.dev485702.app442561;

import java.util.Locale;

/** Track times as the player shows them. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, "m:ss". */
    public static String format(int millis) {
        // Negative times show as 0:00. Minutes never roll into hours: 125000 gives "2:05" and
        // 3600000 gives "60:00".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
