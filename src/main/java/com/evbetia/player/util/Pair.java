/*
 * Holds two values in final fields; the objects they refer to can still change.
 */
package com.evbetia.player.util;

/**
 * Two values held together.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Lets the compiler infer both type arguments.
     */
    public static <A, B> Pair<A, B> create(A first, B second) {
        return new Pair<A, B>(first, second);
    }
}
