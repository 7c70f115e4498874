/*
 * Ids start at 1 and rise by one on each call, and the atomic counter keeps them distinct across
 * threads.
 */
package com.rentabex.techwolvessongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ on every call in this process, used as notification ids and as
 * PendingIntent request codes so that one PendingIntent does not replace another.
 */
public class NotificationIds {
    private static final AtomicInteger next = new AtomicInteger(1);

    public static int nextId() {
        return next.getAndIncrement();
    }
}
