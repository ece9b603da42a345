// Stand-in for AppLovin's communicator subscriber: receives the messages of the topics it subscribed to.
package com.applovin.communicator;

public interface AppLovinCommunicatorSubscriber {
    String getCommunicatorId();

    void onMessageReceived(AppLovinCommunicatorMessage message);
}
