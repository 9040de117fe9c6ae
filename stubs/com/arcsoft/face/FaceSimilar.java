// Stand-in for the ArcSoft face SDK's FaceSimilar (not served): the score of a comparison, 0..1.
package com.arcsoft.face;

public class FaceSimilar {

    private float score;

    public float getScore() {
        return score;
    }

    void setScore(float score) {
        this.score = score;
    }
}
