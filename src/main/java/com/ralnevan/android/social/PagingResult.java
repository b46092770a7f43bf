package com.ralnevan.android.social;

/**
 * The page of a list that was given: the index of its first item, counted from 0, how many
 * items it holds and how many the whole list holds.
 */
public class PagingResult {
    private final int start;
    private final int count;
    private final int total;

    public PagingResult(int start, int count, int total) {
        this.start = start;
        this.count = count;
        this.total = total;
    }

    public int getStart() {
        return start;
    }

    public int getCount() {
        return count;
    }

    public int getTotal() {
        return total;
    }
}
