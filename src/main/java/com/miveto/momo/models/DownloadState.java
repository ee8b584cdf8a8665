/*
 * Three download states, each exposing an integer code of 0, 1 or 2 through rawValue().
 */
package com.miveto.momo.models;

public enum DownloadState {
    NoDownload(0),
    Downloading(1),
    Downloaded(2);

    private int value;

    public int rawValue() {
        return value;
    }

    DownloadState(int value) {
        this.value = value;
    }
}
