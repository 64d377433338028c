/*
 * Cancel flag that stays set once set; volatile so a polling worker thread sees it.
 */
package com.mivorio.dev540689.app537644;

public class CancelToken implements Cancelable {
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
