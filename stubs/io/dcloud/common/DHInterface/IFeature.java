/* Stand-in for the DCloud 5+ host (not served by any registry): only the members this app calls. */
package io.dcloud.common.DHInterface;

/** A plug-in that the page calls by feature name, action and arguments. */
public interface IFeature {
    void init(AbsMgr mgr, String featureName);

    String execute(IWebview webview, String action, String[] args);

    void dispose(String appId);
}
