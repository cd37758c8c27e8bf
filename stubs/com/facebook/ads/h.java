// Stand-in for the ad network's banner view, under the name the app's code uses: an empty view of
// the banner's height that loads and shows no ad.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class h extends View {

    public h(Context context, String placementId, g size) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (size.heightDp * context.getResources().getDisplayMetrics().density)));
    }

    public void a() {
    }
}
