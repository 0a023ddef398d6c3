/* Stand-in for the DCloud 5+ host (not served by any registry): only the members this app calls. */
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

/** One page of a web app. */
public interface IWebview {
    void evalJS(String script);

    Activity getActivity();

    Context getContext();

    String getOriginalUrl();

    IFrameView obtainFrameView();
}
