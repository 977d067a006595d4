package com.melvivik.android.etext.model;

import java.util.List;

/**
 * The read-aloud flows of one page.
 */
public class FlowContainer {

    private List<Flow> flows;

    /**
     * Starts with the flows the page was parsed with, if any.
     */
    public FlowContainer(Page page) {
        this.flows = page.getFlows();
    }

    public List<Flow> getFlows() {
        return flows;
    }

    public void setFlows(List<Flow> flows) {
        this.flows = flows;
    }
}
