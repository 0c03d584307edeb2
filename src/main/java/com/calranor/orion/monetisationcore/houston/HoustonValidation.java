/*
 * A Runnable that posts one purchase's details to Houston's /validate and passes the reply, or -1
 * when none comes, to OnValidatePurchaseListener; null fields are left out of the body.
 */
package com.calranor.orion.monetisationcore.houston;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

public record HoustonValidation(String transactionId, String signature, String price, String username, String isoCurrency, MonetisationEvents monetisationEvents, String store) implements Runnable {

    @Override
    public void run() {
        Utils.PostJson("/validate", monetisationEvents::OnValidatePurchaseListener, "transactionId", transactionId, "signature", signature,
                "price", price, "username", username, "isoCurrency", isoCurrency, "store", store);
    }
}
