package com.miveto.momo.core;

/**
 * A run of items: location is the first index and length the count. new CommonRange() is (0, 0).
 */
public class CommonRange {

    public int location;
    public int length;

    public CommonRange() {
        this(0, 0);
    }

    public CommonRange(int location, int length) {
        this.location = location;
        this.length = length;
    }
}
