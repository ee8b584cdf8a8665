/*
 * Callback for a request that yields one parsed value, or a RequestError on failure.
 */
package com.miveto.momo.helpers.serviceapis;

import com.miveto.momo.core.network.RequestError;

public interface ResultCallback<T> {
    void onFailure(RequestError error);
    void onCompletion(T result);
}
