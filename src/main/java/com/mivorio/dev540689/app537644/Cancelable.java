/*
 * Implemented by CancelToken, whose flag stays set once cancelled.
 */
package com.mivorio.dev540689.app537644;

/**
 * A cancel request set on one thread and polled by work running on another.
 */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
