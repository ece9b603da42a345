// Stand-in for Meta Audience Network's AudienceNetworkAds: initialisation always succeeds, reported to the
// init listener on the main thread; the settings it was given are kept for a run to read back.
package com.facebook.ads;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudienceNetworkAds {

    private static volatile String mediationService;
    private static volatile List<String> placementIds = Collections.emptyList();

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    /** Read-back for a run: the mediation service named at the last initialisation. */
    public static String getMediationService() {
        return mediationService;
    }

    /** Read-back for a run: the placement ids given at the last initialisation. */
    public static List<String> getPlacementIds() {
        return placementIds;
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public interface InitResult {
        boolean isSuccess();

        String getMessage();
    }

    public static class InitSettingsBuilder {
        private String mediationService;
        private List<String> placementIds = Collections.emptyList();
        private InitListener listener;

        public InitSettingsBuilder withMediationService(String mediationService) {
            this.mediationService = mediationService;
            return this;
        }

        public InitSettingsBuilder withPlacementIds(List<String> placementIds) {
            this.placementIds = new ArrayList<>(placementIds);
            return this;
        }

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            AudienceNetworkAds.mediationService = mediationService;
            AudienceNetworkAds.placementIds = Collections.unmodifiableList(placementIds);
            final InitListener target = listener;
            AudienceNetworkStandIn.onMain(() -> {
                if (target != null) {
                    target.onInitialized(new InitResult() {
                        @Override
                        public boolean isSuccess() {
                            return true;
                        }

                        @Override
                        public String getMessage() {
                            return "Audience Network initialized";
                        }
                    });
                }
            });
        }
    }
}
