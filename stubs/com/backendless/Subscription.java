/* Stand-in for the Backendless SDK's subscription: polls its channel until cancelled. */
package com.backendless;

import com.backendless.async.callback.AsyncCallback;
import com.backendless.messaging.Message;

import java.util.ArrayList;
import java.util.List;

public class Subscription implements Runnable {

    private final String channel;
    private final Where selector;
    private final AsyncCallback<List<Message>> callback;
    private final int interval;
    private int next;
    private boolean cancelled;

    Subscription(String channel, Where selector, AsyncCallback<List<Message>> callback, int interval) {
        this.channel = channel;
        this.selector = selector;
        this.callback = callback;
        this.interval = interval;
        next = MessagingService.channel(channel).size();
        Backendless.handler().postDelayed(this, interval);
    }

    /** Delivers, in order, what was published to the channel since the last poll and matches. */
    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        List<Message> published = MessagingService.channel(channel);
        List<Message> matching = new ArrayList<>();
        for (; next < published.size(); next++) {
            Message message = published.get(next);
            if (selector == null || selector.test(message.getHeaders())) {
                matching.add(message);
            }
        }
        if (!matching.isEmpty()) {
            callback.handleResponse(matching);
        }
        Backendless.handler().postDelayed(this, interval);
    }

    public void cancelSubscription() {
        cancelled = true;
        Backendless.handler().removeCallbacks(this);
    }
}
