package com.ixlerel.dev5495.app636482;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes, so pending intents for different tracks do not replace each other.
 */
final class RequestCodeFactory {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    static int next() {
        return NEXT.getAndIncrement();
    }
}
