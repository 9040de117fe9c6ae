// Stand-in for the ArcSoft face SDK's ErrorInfo (not served).
package com.arcsoft.face;

public class ErrorInfo {

    public static final int MOK = 0;
}
