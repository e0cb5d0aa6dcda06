/*
 * Stand-in for the scanner library's Pair (outside code that can't be had here).
 */
package org.whitesource.utils;

public class Pair<K, V> {

    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
