// Stand-in for the ad network's banner size, under the name the app's code uses; no ads are served.
package com.facebook.ads;

public class g {

    public static final g c = new g(50);
    final int heightDp;

    g(int heightDp) {
        this.heightDp = heightDp;
    }
}
