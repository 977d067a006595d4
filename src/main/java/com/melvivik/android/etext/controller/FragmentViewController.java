package com.melvivik.android.etext.controller;

import android.app.Fragment;
import android.os.Bundle;

/**
 * A screen shown inside a NavigationController. It remembers the screen below it, so that the
 * NavigationController can pop back to that screen.
 */
public class FragmentViewController extends Fragment {

    private FragmentViewController previousController;

    public FragmentViewController() {
    }

    public FragmentViewController(FragmentViewController previous) {
        this.previousController = previous;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // NavigationController keeps the current screen across a configuration change, so the
        // fragment manager must keep the same instance (and its previous controller) too.
        setRetainInstance(true);
    }

    public FragmentViewController getPreviousController() {
        return previousController;
    }

    public void setPreviousController(FragmentViewController previous) {
        this.previousController = previous;
    }

    /**
     * Called just before this screen is removed by a pop.
     */
    public void willPop() {
    }

    /**
     * Called on this screen when it is shown again because the screen above it was popped.
     */
    public void onDisplayFromPopped(FragmentViewController popped) {
    }
}
