/*
 * Collects a video's duration, picture size and whether it has sound in one object, or gives null
 * when any of these can't be read.
 */
package com.bellaza.atcapture.main.recorder.converter;

import com.bellaza.atcapture.main.recorder.studio.EditRender;

import java.io.File;

/**
 * Reads what the editors need to know about a video before opening it.
 */
public final class VideoEdit {

    private VideoEdit() {}

    /** Length in seconds, picture size in pixels (even), and whether there is a sound track. */
    public static final class Info {
        public final double duration;
        public final int width, height;
        public final boolean audio;

        Info(double duration, int width, int height, boolean audio) {
            this.duration = duration;
            this.width = width;
            this.height = height;
            this.audio = audio;
        }
    }

    /** The video's length, size and sound, or null when ffmpeg can't read it as a video. */
    public static Info probe(File video) {
        // Missing paths and folders are rejected before ffmpeg is run.
        if (video == null || !video.isFile()) return null;
        double duration = Ffmpeg.duration(video);
        int[] size = AutoZoom.size(video);
        // A duration of zero or less, or no size at all, counts as unreadable, so callers only
        // need to check for null.
        if (duration <= 0 || size == null) return null;
        return new Info(duration, size[0], size[1], EditRender.audioFormat(video) != null);
    }
}
