/*
 * Stand-in for com.google.android.gms.vision.Frame (play-services-vision). The source path is not
 * in the real API: it tells the stand-in text recognizer which pictured scene the frame shows.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {

    public static class Metadata {
        int width;
        int height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private String sourcePath;
    private final Metadata metadata = new Metadata();

    public String getSourcePath() {
        return sourcePath;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.metadata.width = bitmap.getWidth();
            frame.metadata.height = bitmap.getHeight();
            return this;
        }

        public Builder setSourcePath(String path) {
            frame.sourcePath = path;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
