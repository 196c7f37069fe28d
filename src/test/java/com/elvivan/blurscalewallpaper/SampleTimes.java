/*
 * Replaces the muxer's native sample write for tests that list this class in @Config(shadows).
 * Each write appends its time to TIMES and then runs Robolectric's own write with the same
 * arguments.
 */
package com.elvivan.blurscalewallpaper;

import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Robolectric's muxer, also keeping each sample's presentation time, which its file lacks. */
@Implements(MediaMuxer.class)
public class SampleTimes extends ShadowMediaMuxer {
    /**
     * Static and shared by every muxer; tests clear it before each run.
     */
    public static final List<Long> TIMES = new ArrayList<>();

    @Implementation
    protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset, int size,
                                                long presentationTimeUs, int flags) {
        TIMES.add(presentationTimeUs);
        ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buffer, offset, size, presentationTimeUs, flags);
    }
}
