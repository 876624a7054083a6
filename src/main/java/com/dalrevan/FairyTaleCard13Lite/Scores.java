package com.dalrevan.FairyTaleCard13Lite;

/**
 * The two stake options: the start score of every seat (upper row) and the rate that turns points
 * into score (lower row). The arrows step them within what the 5-digit display shows.
 */
public class Scores {
    int rank;
    int suit;

    void prevUpper() {
        rank = Math.max(rank - 100, 100);
    }

    void nextUpper() {
        rank = Math.min(rank + 100, 99900);
    }

    void prevLower() {
        suit = Math.max(suit - 1, 1);
    }

    void nextLower() {
        suit = Math.min(suit + 1, 99);
    }
}
