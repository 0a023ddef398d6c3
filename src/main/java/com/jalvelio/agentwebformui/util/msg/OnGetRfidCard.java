package com.jalvelio.agentwebformui.util.msg;

/**
 * EventBus message: a tag's EPC was read.
 */
public class OnGetRfidCard {
    private String epc;

    public String getEpc() {
        return epc;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }
}
