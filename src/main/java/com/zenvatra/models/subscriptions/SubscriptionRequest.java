package com.zenvatra.models.subscriptions;

import java.util.List;

/**
 * The stream request of a subscription, put under the root's "stream" argument. It carries the
 * ids of the entities the stream reports (the plainest content, chosen here).
 */
public class SubscriptionRequest {
    private final List<String> ids;

    public SubscriptionRequest(List<String> ids) {
        this.ids = ids;
    }

    public List<String> getIds() {
        return ids;
    }
}
