/*
 * Each instance draws a random UUID once and numbers its events from 1 upward.
 */
package jp.lorlevik.fluctsdk.internal.report;

import java.util.UUID;

/**
 * Ties the events of one rewarded video together: one session id, and a number for each event in
 * the order it was built.
 */
public class EventTracker {

    private final String sessionId = UUID.randomUUID().toString();
    private int sequence = 0;

    String getSessionId() {
        return sessionId;
    }

    synchronized int nextSequence() {
        // Pre-increment makes the first number 1. Synchronization keeps the numbers unique when
        // events are built on several threads.
        return ++sequence;
    }
}
