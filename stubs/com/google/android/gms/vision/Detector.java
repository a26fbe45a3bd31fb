/*
 * Stand-in for com.google.android.gms.vision.Detector (play-services-vision): the recognition
 * module it drives is not available on this machine. Only the members the app calls.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;
        private final Frame.Metadata metadata;

        public Detections(SparseArray<T> items, Frame.Metadata metadata) {
            this.items = items;
            this.metadata = metadata;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }

        public Frame.Metadata getFrameMetadata() {
            return metadata;
        }
    }

    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Runs detection on the frame and hands the result to the processor. */
    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        Processor<T> p = processor;
        if (p != null) {
            p.receiveDetections(new Detections<T>(items, frame.getMetadata()));
        }
    }

    public void release() {
        Processor<T> p = processor;
        processor = null;
        if (p != null) {
            p.release();
        }
    }
}
