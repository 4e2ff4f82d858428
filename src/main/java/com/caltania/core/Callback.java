package com.caltania.core;

/** a value handed back later, often from another thread. */
public interface Callback<T> {
    void call(T value);
}
