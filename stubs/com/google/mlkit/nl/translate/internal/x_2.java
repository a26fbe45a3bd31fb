/*
 * Stand-in for an internal class of ML Kit translate (com.google.mlkit:translate is not served).
 * The translate configuration.
 */
package com.google.mlkit.nl.translate.internal;

public class x_2 {
}
