package com.miveto.momo.core;

/**
 * What to do next once a call has ended. A type of its own, apart from fayeim.core.FurtherAction.
 */
public interface FurtherAction {
    void execute();
}
