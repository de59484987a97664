/*
 * Two-method contract between the worker and whoever stops it: cancel asks for the stop, and
 * isCancelled reports whether it was asked.
 */
package com.ixlerel.dev14664.app744123;

/**
 * A handle on long work (a download, a cache file being read or written) that another thread may
 * cancel. The work polls isCancelled and stops early; the caller checks isCancelled afterwards to
 * tell a cancelled run from a finished one.
 */
public interface DownloadTask {
    void cancel();

    boolean isCancelled();
}
