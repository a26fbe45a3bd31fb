/*
 * Builds a StarDict dictionary on disk from word and body pairs. The index entries and the
 * definition bytes are first gathered in memory; then the .idx, the .dict or gzip-compressed
 * .dict.dz, and last the .ifo describing them are written, and the .ifo file is returned.
 */
package com.dalvifen.dictbox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

/** Writes small StarDict dictionaries (name.ifo, name.idx, name.dict or name.dict.dz) for tests. */
final class StarDictFiles {
    private StarDictFiles() {
    }

    /** wordsAndBodies: word, data, word, data...; ifo: extra .ifo lines such as "sametypesequence=m". */
    static File write(File dir, String name, boolean offset64, boolean gzip, String[] ifo, String... wordsAndBodies) throws IOException {
        dir.mkdirs();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream idx = new ByteArrayOutputStream();
        // Strings are taken two at a time; an odd count throws ArrayIndexOutOfBoundsException for
        // the missing body.
        for (int i = 0; i < wordsAndBodies.length; i += 2) {
            byte[] body = wordsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8);
            // Each index entry holds the UTF-8 word, a NUL byte, then big-endian offset and
            // length.
            idx.write(wordsAndBodies[i].getBytes(StandardCharsets.UTF_8));
            idx.write(0);
            if (offset64) {
                // With 64-bit offsets a zero high word is written first, since every offset here
                // fits in 32 bits.
                writeInt(idx, 0);
            }
            // The offset is data.size() before the body is appended: the first entry gets 0, and a
            // 5-byte first body puts the second at 5.
            writeInt(idx, data.size());
            writeInt(idx, body.length);
            data.write(body);
        }
        Files.write(new File(dir, name + ".idx").toPath(), idx.toByteArray());
        try (OutputStream out = gzip ? new GZIPOutputStream(new FileOutputStream(new File(dir, name + ".dict.dz")))
                : new FileOutputStream(new File(dir, name + ".dict"))) {
            out.write(data.toByteArray());
        }
        StringBuilder info = new StringBuilder("StarDict's dict ifo file\nversion=2.4.2\nbookname=" + name
                + "\nwordcount=" + wordsAndBodies.length / 2 + "\n" + (offset64 ? "idxoffsetbits=64\n" : ""));
        for (String line : ifo) {
            info.append(line).append('\n');
        }
        File file = new File(dir, name + ".ifo");
        Files.write(file.toPath(), info.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        // Writes the most significant byte first; ByteArrayOutputStream.write keeps only the low 8
        // bits of each shifted value.
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
