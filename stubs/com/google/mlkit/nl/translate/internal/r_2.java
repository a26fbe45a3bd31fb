/*
 * Stand-in for an internal class of ML Kit translate (com.google.mlkit:translate is not served).
 * The store of downloaded translation models (language codes).
 */
package com.google.mlkit.nl.translate.internal;

import java.util.HashSet;
import java.util.Set;

public class r_2 {
    private final Set<String> downloaded = new HashSet<>();

    public synchronized boolean contains(String code) {
        return downloaded.contains(code);
    }

    synchronized void remove(String code) {
        downloaded.remove(code);
    }

    public synchronized Set<String> codes() {
        return new HashSet<>(downloaded);
    }
}
