package com.miritix.kennyrogers;

import android.os.AsyncTask;

/**
 * The common base of the tasks that look up a track's info, so a screen can hold and cancel
 * whichever one runs.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
