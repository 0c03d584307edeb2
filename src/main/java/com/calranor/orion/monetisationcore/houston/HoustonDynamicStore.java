/*
 * A Runnable that posts one dynamic-store request to Houston's /dynamicstore and blocks until the
 * reply arrives.
 */
package com.calranor.orion.monetisationcore.houston;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

public record HoustonDynamicStore(int gameId, String store, String languageCode, MonetisationEvents monetisationEvents, RequestType requestType) implements Runnable {

    public enum RequestType {Packs, Feed}

    @Override
    public void run() {
        // Packs replies go to OnProductsDynamicStoreListener and Feed replies to
        // OnFeedDynamicStoreListener; the type field carries the constant's name, Packs or Feed.
        Utils.PostJson("/dynamicstore", requestType == RequestType.Packs ? monetisationEvents::OnProductsDynamicStoreListener : monetisationEvents::OnFeedDynamicStoreListener,
                "gameId", gameId, "store", store, "language", languageCode, "type", requestType.name());
    }
}
