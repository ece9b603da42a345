// Stand-in for the Vungle SDK's BaseAd: a load with a bid payload fills, an empty one fails; play reports start
// and impression; the user's click, close and completion come through VungleStandIn. Every callback reaches the
// listener set at the time it is delivered, on the main thread.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.function.Consumer;

public abstract class BaseAd {

    private enum State { NEW, LOADING, READY, PLAYING, FINISHED, FAILED }

    private volatile BaseAdListener adListener;
    private volatile State state = State.NEW;

    BaseAd(Context context, String placementId) {
    }

    public BaseAdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(BaseAdListener adListener) {
        this.adListener = adListener;
    }

    public void load(String adMarkup) {
        if (!VungleAds.isInitialized()) {
            state = State.FAILED;
            fail(true, new VungleError(VungleError.SDK_NOT_INITIALIZED, "SDK not initialized"));
            return;
        }
        if (adMarkup == null || adMarkup.isEmpty()) {
            state = State.FAILED;
            fail(true, new VungleError(VungleError.INVALID_BID_PAYLOAD, "Bid payload is empty"));
            return;
        }
        state = State.LOADING;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (state != State.LOADING) return;
            state = State.READY;
            BaseAdListener listener = adListener;
            if (listener != null) listener.onAdLoaded(this);
            onLoaded();
        });
    }

    public boolean canPlayAd() {
        return state == State.READY;
    }

    public void play(Context context) {
        if (state != State.READY) {
            fail(false, new VungleError(VungleError.AD_NOT_LOADED, "Ad is not loaded"));
            return;
        }
        state = State.PLAYING;
        VungleStandIn.shown(this);
        deliver(listener -> {
            listener.onAdStart(this);
            listener.onAdImpression(this);
        });
    }

    /** Called on the main thread once the ad has loaded. */
    void onLoaded() {
    }

    void userClicks() {
        if (state != State.PLAYING) return;
        deliver(listener -> {
            listener.onAdClicked(this);
            listener.onAdLeftApplication(this);
        });
    }

    void userCompletes() {
        if (state != State.PLAYING) return;
        deliver(listener -> {
            if (listener instanceof RewardedAdListener) ((RewardedAdListener) listener).onAdRewarded(this);
        });
    }

    void userCloses() {
        if (state != State.PLAYING) return;
        state = State.FINISHED;
        deliver(listener -> listener.onAdEnd(this));
    }

    /** Ends the ad without a callback, as a banner's finishAd does. */
    void finish() {
        state = State.FINISHED;
    }

    void deliver(Consumer<BaseAdListener> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            BaseAdListener listener = adListener;
            if (listener != null) callback.accept(listener);
        });
    }

    private void fail(boolean load, VungleError error) {
        deliver(listener -> {
            if (load) listener.onAdFailedToLoad(this, error);
            else listener.onAdFailedToPlay(this, error);
        });
    }
}
