/*
 * Part of the Backendless stand-in: messaging. Publishing keeps a copy of the headers as they are
 * at that moment. A push goes, as a broadcast to the app's push receiver, to the channels this
 * device registered for; subscribers poll their channel (see Subscription).
 */
package com.backendless;

import android.content.Intent;

import com.backendless.async.callback.AsyncCallback;
import com.backendless.messaging.DeliveryOptions;
import com.backendless.messaging.Message;
import com.backendless.messaging.PublishOptions;
import com.backendless.messaging.PushPolicyEnum;
import com.backendless.messaging.SubscriptionOptions;
import com.backendless.services.messaging.MessageStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessagingService {

    /** The action of the push broadcast, as the manifest's push receiver declares it. */
    static final String PUSH_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    private static final Map<String, List<Message>> channels = new HashMap<>();
    private static final Set<String> registered = new HashSet<>();

    MessagingService() {
    }

    static List<Message> channel(String name) {
        List<Message> messages = channels.get(name);
        if (messages == null) {
            messages = new ArrayList<>();
            channels.put(name, messages);
        }
        return messages;
    }

    public void registerDevice(String senderId, String channel, AsyncCallback<Void> callback) {
        registered.add(channel);
        Backendless.answer(callback, null);
    }

    /** Policy ONLY pushes, ALSO pushes and reaches subscribers, none reaches subscribers only. */
    public void publish(String channel, Object message, PublishOptions publishOptions, DeliveryOptions deliveryOptions,
                        AsyncCallback<MessageStatus> callback) {
        Map<String, String> headers = new HashMap<>(publishOptions.getHeaders());
        Message published = new Message(publishOptions.getPublisherId(), headers, message, System.currentTimeMillis());
        PushPolicyEnum policy = deliveryOptions == null ? null : deliveryOptions.getPushPolicy();
        if (policy != PushPolicyEnum.ONLY) {
            channel(channel).add(published);
        }
        if (policy != null && registered.contains(channel) && Backendless.context != null) {
            Intent push = new Intent(PUSH_ACTION);
            push.setPackage(Backendless.context.getPackageName());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                push.putExtra(header.getKey(), header.getValue());
            }
            push.putExtra("message", String.valueOf(message));
            Backendless.context.sendBroadcast(push);
        }
        Backendless.answer(callback, new MessageStatus());
    }

    public Subscription subscribe(String channel, AsyncCallback<List<Message>> callback, SubscriptionOptions options,
                                  int pollingInterval, AsyncCallback<Subscription> subscriptionCallback) {
        Subscription subscription;
        try {
            subscription = new Subscription(channel, Where.parse(options == null ? null : options.getSelector()),
                    callback, pollingInterval);
        } catch (IllegalArgumentException e) {
            Backendless.fault(subscriptionCallback, e.getMessage(), "5000");
            return null;
        }
        Backendless.answer(subscriptionCallback, subscription);
        return subscription;
    }
}
