/*
 * Receives the basket collection once its fetch has completed.
 */
package com.melvivik.android.etext.webservice.callbacks;

import com.melvivik.android.etext.model.Basket;

public abstract class BasketEntriesFetchCallback {
    public abstract void basketCollectionFetchCompleted(Basket.BasketCollection collection);
}
