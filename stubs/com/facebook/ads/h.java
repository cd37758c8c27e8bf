// Stand-in for the ad network's banner view, under the name the app's code uses: an empty view of
// the banner's height that loads and shows no ad.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class h extends View {

    public h(Context context, String placementId, g size) {
        super(context);
        setMinimumHeight((int) (size.heightDp * context.getResources().getDisplayMetrics().density));
    }

    public void a() {
    }
}
