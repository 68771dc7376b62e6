// Stand-in for the outside Calrevel ad SDK's ad type, with only the members MatrixNativeAdMediaView
// uses; no ad is ever served.
package com.calrevel;

public abstract class GenericAd {

    public enum Channel { AL, GAD, FAN, MVT, ADX, DAP, YM }

    public abstract Channel getChannel();
}
