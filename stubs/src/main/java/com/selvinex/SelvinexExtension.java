// Stand-in for the Selvinex runtime's extension API: the script host is not part of this project.
package com.selvinex;

import android.app.Activity;

/**
 * Base of every extension. The host sets {@link #host} before it creates an extension, so
 * getActivity already answers in the extension's constructor.
 */
public abstract class SelvinexExtension {

    /** The host's side of an extension: its Activity, the script it evaluates and the events it gets. */
    public interface Host {
        Activity getActivity();

        void eval(SelvinexExtension extension, String code);

        void notifyEvent(SelvinexExtension extension, String event, Object... args);
    }

    /** Handed to each extension created after it is set. */
    public static Host host;

    private final Host extensionHost = host;

    public Activity getActivity() {
        return extensionHost.getActivity();
    }

    /** Hands the script API to the host. */
    public void eval(String code) {
        extensionHost.eval(this, code);
    }

    /** Hands an event and its arguments to the host. */
    public void notifyEvent(String event, Object... args) {
        extensionHost.notifyEvent(this, event, args);
    }

    public void initialize() {
    }

    @Override
    public void finalize() {
    }

    public abstract String getExtensionName();

    public void onActivityPause() {
    }

    public void onActivityResume() {
    }
}
