package com.peldelin.u113412p212626;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the modules' activities: keeps the state bundle and calls the module's create().
 */
public abstract class AppBuilderModule extends Activity {

    protected Bundle state = null;

    /** Object that the module keeps across its own re-creation. */
    private Object session = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = savedInstanceState;
        create();
    }

    /**
     * Builds the module's screen.
     */
    public abstract void create();

    public Object getSession() {
        return session;
    }

    public void setSession(Object session) {
        this.session = session;
    }

    /**
     * Stand-in for the advertisement service: no ad view is shown in this build.
     */
    public boolean hasAdView() {
        return false;
    }

    public String getAdvType() {
        return "";
    }
}
