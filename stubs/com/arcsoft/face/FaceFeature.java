// Stand-in for the ArcSoft face SDK's FaceFeature (not served): a face's feature bytes.
package com.arcsoft.face;

public class FaceFeature {

    private byte[] featureData;

    public FaceFeature() {
    }

    public FaceFeature(byte[] featureData) {
        this.featureData = featureData;
    }

    public byte[] getFeatureData() {
        return featureData;
    }

    public void setFeatureData(byte[] featureData) {
        this.featureData = featureData;
    }
}
