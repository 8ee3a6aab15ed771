package com.mivorio.dev485702.app442561;

/** Start-up work of the application, run from MivorioApplication.onCreate. */
final class StartupInitializer {
    private StartupInitializer() {
    }

    static void init() {
        // From here on, foreground changes go to MivorioApplication.onForegroundChanged.
        MivorioApplication.foregroundListener = MivorioApplication::onForegroundChanged;
    }
}
