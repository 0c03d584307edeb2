/*
 * A Runnable that posts username, game id and store to Houston's /subscriptions and hands the HTTP
 * status and body, or -1 on failure, to OnActiveSubscriptionsListener.
 */
package com.calranor.orion.monetisationcore.houston;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

public record HoustonSubscription(String username, int gameId, String store, MonetisationEvents monetisationEvents) implements Runnable {

    @Override
    public void run() {
        Utils.PostJson("/subscriptions", monetisationEvents::OnActiveSubscriptionsListener, "username", username, "gameId", gameId, "store", store);
    }
}
