// Stand-in for the ArcSoft face SDK's LivenessInfo (not served).
package com.arcsoft.face;

public class LivenessInfo {

    public static final int ALIVE = 1;

    private final int liveness;

    LivenessInfo(int liveness) {
        this.liveness = liveness;
    }

    public int getLiveness() {
        return liveness;
    }
}
