/* Stand-in for the DCloud 5+ host (not served by any registry): only the members this app calls. */
package io.dcloud.common.DHInterface;

/** The frame that holds a page. */
public interface IFrameView {
    IApp obtainApp();
}
