// Stand-in for the push-messaging SDK's Application base class: push messaging is not part of this
// build, so it is a plain Application.
package com.miritix.kennyrogers;

import android.app.Application;

public class AirBopApplication extends Application {
}
