package ru.torritra.torritra.live.overlay;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.LinkedList;

/**
 * Kotlin lambda whose shared INSTANCE is stateless and returns a new empty LinkedList on every
 * call.
 */
final class StringQueueFactory extends Lambda<LinkedList<String>> implements Function0<LinkedList<String>> {
    public static final StringQueueFactory INSTANCE;

    StringQueueFactory() {
        super(0);
    }

    @Override
    public final LinkedList<String> invoke() {
        return new LinkedList<>();
    }

    static  {
        StringQueueFactory factory = new StringQueueFactory();
        INSTANCE = factory;
    }
}
