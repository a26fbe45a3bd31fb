/*
 * Stand-in for com.google.android.gms.vision.text.TextRecognizer (play-services-vision). The real
 * one runs Google Play services' OCR module, which this machine does not have. This one reads the
 * text of the pictured scene from a text file next to the frame's image file (<image>.txt): one
 * block per non-empty line, either "text" (the block covers the whole frame) or
 * "left,top,right,bottom<TAB>text" in frame pixels.
 */
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public final class TextRecognizer extends Detector<TextBlock> {

    private TextRecognizer() {
    }

    @Override
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        if (frame.getSourcePath() == null) {
            return blocks;
        }
        File text = new File(frame.getSourcePath() + ".txt");
        if (!text.isFile()) {
            return blocks;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(text.toPath(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return blocks;
        }
        Rect whole = new Rect(0, 0, frame.getMetadata().getWidth(), frame.getMetadata().getHeight());
        for (String line : lines) {
            Rect box = whole;
            String value = line;
            int tab = line.indexOf('\t');
            if (tab > 0) {
                String[] c = line.substring(0, tab).split(",");
                if (c.length == 4) {
                    box = new Rect(Integer.parseInt(c[0].trim()), Integer.parseInt(c[1].trim()),
                            Integer.parseInt(c[2].trim()), Integer.parseInt(c[3].trim()));
                    value = line.substring(tab + 1);
                }
            }
            if (value.trim().length() > 0) {
                blocks.append(blocks.size(), new TextBlock(value.trim(), box));
            }
        }
        return blocks;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
