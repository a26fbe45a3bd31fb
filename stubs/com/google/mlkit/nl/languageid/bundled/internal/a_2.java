/*
 * Stand-in for the bundled language-identification model of ML Kit language-id (not served). The
 * model itself is not on this machine; nothing uses it beyond creating it.
 */
package com.google.mlkit.nl.languageid.bundled.internal;

public class a_2 {
}
