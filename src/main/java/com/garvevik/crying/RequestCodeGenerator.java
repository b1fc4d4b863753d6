package com.garvevik.crying;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents built from equal intents stay apart.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        return next.getAndIncrement();
    }
}
