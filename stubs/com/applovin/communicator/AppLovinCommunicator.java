// Stand-in for AppLovin's communicator: one process-wide instance that keeps subscribers per topic.
// publish() is what a run calls to deliver a message the way AppLovin MAX publishes ad revenue.
package com.applovin.communicator;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppLovinCommunicator {
    private static final AppLovinCommunicator INSTANCE = new AppLovinCommunicator();

    private final Map<String, List<AppLovinCommunicatorSubscriber>> subscribers = new HashMap<>();

    private AppLovinCommunicator() {
    }

    public static AppLovinCommunicator getInstance() {
        return INSTANCE;
    }

    @Deprecated
    public static AppLovinCommunicator getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized void subscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        List<AppLovinCommunicatorSubscriber> list = subscribers.get(topic);
        if (list == null) {
            list = new ArrayList<>();
            subscribers.put(topic, list);
        }
        if (!list.contains(subscriber)) {
            list.add(subscriber);
        }
    }

    public synchronized void unsubscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        List<AppLovinCommunicatorSubscriber> list = subscribers.get(topic);
        if (list != null) {
            list.remove(subscriber);
        }
    }

    /** Delivers the message to every subscriber of its topic, on the calling thread. */
    public void publish(AppLovinCommunicatorMessage message) {
        List<AppLovinCommunicatorSubscriber> targets;
        synchronized (this) {
            List<AppLovinCommunicatorSubscriber> list = subscribers.get(message.getTopic());
            targets = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        for (AppLovinCommunicatorSubscriber subscriber : targets) {
            subscriber.onMessageReceived(message);
        }
    }
}
