// Stand-in for the ArcSoft face SDK's VersionInfo (not served).
package com.arcsoft.face;

public class VersionInfo {

    @Override
    public String toString() {
        return "stand-in";
    }
}
