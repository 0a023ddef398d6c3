/* Stand-in for the DCloud 5+ host (not served by any registry): only the members this app calls. */
package io.dcloud.common.DHInterface;

/** The running web app: it hands system events to the listeners registered for them. */
public interface IApp {
    void registerSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type);

    void unregisterSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type);
}
