/*
 * Callback for a request that yields a parsed list, or a RequestError on failure.
 */
package com.miveto.momo.helpers.serviceapis;

import com.miveto.momo.core.network.RequestError;

import java.util.List;

public interface ResultsCallback<T> {
    void onFailure(RequestError error);
    void onCompletion(List<T> results);
}
