/*
 * Callback for a paged request: the parsed page plus the offset for fetching the next one.
 */
package com.miveto.momo.helpers.serviceapis;

import com.miveto.momo.core.network.RequestError;

import java.util.List;

public interface ResultsOffsetCallback<T> {
    void onFailure(RequestError error);
    void onCompletion(List<T> results, String offset);
}
