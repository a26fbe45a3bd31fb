/*
 * Stand-in for an internal class of ML Kit translate (com.google.mlkit:translate is not served).
 * The store of downloaded translation models: one word-table file per language code in the app's
 * files folder. English is built in.
 */
package com.google.mlkit.nl.translate.internal;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

public class r_2 {
    static final String ENGLISH = "en";

    File file(String code) {
        File dir = new File(MlKitContext.getInstance().getApplicationContext().getFilesDir(), "translate_models");
        dir.mkdirs();
        return new File(dir, code + ".txt");
    }

    public synchronized boolean contains(String code) {
        return ENGLISH.equals(code) || (code != null && file(code).isFile());
    }

    synchronized void put(String code, byte[] table) throws IOException {
        Files.write(file(code).toPath(), table);
    }

    synchronized void remove(String code) {
        file(code).delete();
    }

    /** The table of a downloaded language; null for English. */
    synchronized WordTable table(String code) throws IOException {
        return ENGLISH.equals(code) ? null : WordTable.read(file(code));
    }

    public synchronized Set<String> codes() {
        Set<String> codes = new HashSet<>();
        codes.add(ENGLISH);
        for (String name : file(ENGLISH).getParentFile().list()) {
            codes.add(name.replace(".txt", ""));
        }
        return codes;
    }
}
