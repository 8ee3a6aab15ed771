package com.mivorio.dev485702.app442561;

import android.app.Application;

/** Stand-in for the push-messaging client's Application base class: no push messaging here. */
public class AirBopApplication extends Application {
}
