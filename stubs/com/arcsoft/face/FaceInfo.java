// Stand-in for the ArcSoft face SDK's FaceInfo (not served): where a face lies in the frame.
package com.arcsoft.face;

import android.graphics.Rect;

public class FaceInfo {

    private Rect rect;

    public FaceInfo(Rect rect) {
        this.rect = rect;
    }

    public FaceInfo(FaceInfo other) {
        this.rect = other.rect == null ? null : new Rect(other.rect);
    }

    public Rect getRect() {
        return rect;
    }
}
