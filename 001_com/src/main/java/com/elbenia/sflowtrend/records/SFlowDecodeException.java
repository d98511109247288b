/*
 * Checked exception for sFlow datagram decode failures; it can carry the source address and sample
 * index, which getMessage puts before the text.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.address.NetworkAddress;

class SFlowDecodeException extends Exception {

    public static final long serialVersionUID = 24362462L;
    private NetworkAddress flowContext = null;
    private Long sampleIndex = null;

    public SFlowDecodeException(NetworkAddress flowContext, String message) {
        super(message);
        this.flowContext = flowContext;
    }

    public SFlowDecodeException(NetworkAddress flowContext, Long sampleIndex, String message) {
        super(message);
        this.flowContext = flowContext;
        this.sampleIndex = sampleIndex;
    }

    public SFlowDecodeException(String message) {
        super(message);
    }

    public NetworkAddress getFlowContext() {
        return flowContext;
    }

    /**
     * Lets code higher up attach the source after the exception has been thrown.
     */
    public void setFlowContext(NetworkAddress flowContext) {
        this.flowContext = flowContext;
    }

    public void setSampleIndex(Long sampleIndex) {
        this.sampleIndex = sampleIndex;
    }

    @Override
    public String getMessage() {
        // The sample index is prefixed first, so the address ends up outermost; for example
        // address A, index 7 and text "short" give "A: 7: sFlow datagram decode error: short".
        String message = "sFlow datagram decode error: " + super.getMessage();
        if (sampleIndex != null) {
            message = sampleIndex + ": " + message;
        }
        if (flowContext != null) {
            message = flowContext + ": " + message;
        }
        return message;
    }
}
