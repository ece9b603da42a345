// Stand-in for the Mintegral SDK's RewardInfo: whether the user watched the video to its end when closing.
package com.mbridge.msdk.out;

public class RewardInfo {

    private final boolean completeView;

    public RewardInfo(boolean completeView) {
        this.completeView = completeView;
    }

    public boolean isCompleteView() {
        return completeView;
    }

    @Override
    public String toString() {
        return "RewardInfo{isCompleteView=" + completeView + "}";
    }
}
