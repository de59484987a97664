package com.ixlerel.dev14664.app744123;

/**
 * A DownloadTask that is only a cancel flag, safe to set from any thread.
 */
public class SimpleDownloadTask implements DownloadTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
