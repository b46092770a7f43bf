package com.ralnevan.android.social;

/**
 * Which page of a list to get: the index of its first item, counted from 0, and how many
 * items at most.
 */
public class PagingOption {
    private final int start;
    private final int count;

    public PagingOption(int start, int count) {
        this.start = start;
        this.count = count;
    }

    public int getStart() {
        return start;
    }

    public int getCount() {
        return count;
    }
}
