/*
 * Process-wide counter: each call to next atomically increments one shared integer, so the first
 * id is 1 and concurrent callers never receive the same value.
 */
package com.ixlerel.dev14664.app744123;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids (request codes, notification ids) that are unique and increasing in a process. */
public final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger(0);

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
