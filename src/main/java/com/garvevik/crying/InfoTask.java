package com.garvevik.crying;

import android.os.AsyncTask;

/**
 * A background task that reads a sound's info; the screen keeps the running one to cancel it.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
