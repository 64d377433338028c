package com.mivorio.dev540689.app537644;

import android.os.AsyncTask;

/**
 * A background query for the track-info dialog: it runs off the main thread and reports to its
 * listener on the main thread, unless it was cancelled first.
 */
public abstract class BaseTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
