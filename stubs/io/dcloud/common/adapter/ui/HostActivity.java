/* Stand-in for the DCloud 5+ host (not served by any registry): only the members this app calls. */
package io.dcloud.common.adapter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IFeature;
import io.dcloud.common.DHInterface.ISysEventListener;

/**
 * The host: shows the web app's page (extras "appid" and "url") and runs the features registered
 * in assets/data/dcloud_properties.xml for it. Activity results and permission results go to the
 * registered system-event listeners.
 */
public class HostActivity extends Activity implements IApp {
    private final Map<ISysEventListener.SysEventType, List<ISysEventListener>> listeners = new HashMap<>();
    private final Map<String, IFeature> features = new HashMap<>();
    private AdaWebview page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = getIntent().getStringExtra("appid");
        String url = getIntent().getStringExtra("url");
        page = new AdaWebview(this, appId == null ? "app" : appId, url == null ? "about:blank" : url);
        setContentView(page.webView());
        for (ISysEventListener.SysEventType type : ISysEventListener.SysEventType.values()) {
            listeners.put(type, new CopyOnWriteArrayList<ISysEventListener>());
        }
    }

    public AdaWebview getPage() {
        return page;
    }

    /** What the page's call of a feature's action does: the feature is created and initialised on first use. */
    public String exec(String featureName, String action, String... args) throws Exception {
        IFeature feature = features.get(featureName);
        if (feature == null) {
            feature = (IFeature) Class.forName(featureClass(featureName)).newInstance();
            feature.init(new AbsMgr(this), featureName);
            features.put(featureName, feature);
        }
        return feature.execute(page, action, args);
    }

    private String featureClass(String featureName) throws Exception {
        try (InputStream in = getAssets().open("data/dcloud_properties.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "feature".equals(parser.getName())
                        && featureName.equals(parser.getAttributeValue(null, "name"))) {
                    return parser.getAttributeValue(null, "value");
                }
            }
        }
        throw new ClassNotFoundException("no feature " + featureName + " in data/dcloud_properties.xml");
    }

    @Override
    public void registerSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type) {
        listeners.get(type).add(listener);
    }

    @Override
    public void unregisterSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type) {
        listeners.get(type).remove(listener);
    }

    private void dispatch(ISysEventListener.SysEventType type, Object args) {
        for (ISysEventListener listener : listeners.get(type)) {
            listener.onExecute(type, args);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dispatch(ISysEventListener.SysEventType.onActivityResult, new Object[]{requestCode, resultCode, data});
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        dispatch(ISysEventListener.SysEventType.onRequestPermissionsResult, new Object[]{requestCode, permissions, grantResults});
    }

    @Override
    protected void onDestroy() {
        for (IFeature feature : features.values()) {
            feature.dispose(page.getAppId());
        }
        super.onDestroy();
    }
}
