package com.torlaVio;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks (MetadataTask, FileInfoTask, AssetInfoTask): each reads one track's
 * details off the main thread and hands them to its listener on the main thread. A screen keeps
 * the running task as an InfoTask and stops it with cancel(true) when the progress dialog is
 * cancelled or the screen is destroyed; a cancelled task calls no listener.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
