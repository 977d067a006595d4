/*
 * Receives the main basket collection once its fetch has completed.
 */
package com.melvivik.android.etext.webservice.callbacks;

import com.melvivik.android.etext.model.Basket;

public abstract class MainCollectionFetchCallback {
    public abstract void mainCollectionFetchCompleted(Basket.BasketCollection collection);
}
