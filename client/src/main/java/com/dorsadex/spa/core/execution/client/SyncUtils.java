/*
 * Turns a callback-style call into a blocking one: the async function receives a boolean consumer,
 * and the caller waits on a latch until that consumer is invoked once.
 */
package com.dorsadex.spa.core.execution.client;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

class SyncUtils {

    private SyncUtils() {
        //private ctor
    }

    static boolean waitForAsyncCall(Consumer<Consumer<Boolean>> asyncFunction) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        AtomicBoolean result = new AtomicBoolean();
        asyncFunction.accept(b -> {
            result.set(b);
            countDownLatch.countDown();
        });
        try {
            countDownLatch.await();
            return result.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it, and reports failure instead
            // of a result.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
