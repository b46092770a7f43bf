package com.ralnevan.android.ad;

/**
 * Names an ad frame.
 */
@Deprecated
public final class FrameId {
    /** The unset frame. */
    public static final FrameId INVALID = new FrameId("");

    public final String name;

    public FrameId(String name) {
        this.name = name;
    }
}
