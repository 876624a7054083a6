package com.dalrevan.FairyTaleCard13Lite;

/**
 * The two stake options: the start score of every seat (upper row) and the rate that turns points
 * into score (lower row). The arrows step them within what the 5-digit display shows.
 */
public class Scores {
    int startScore;
    int rate;

    void prevUpper() {
        // startScore moves in steps of 100 within 100..99900; a value below 200 lands on 100.
        startScore = Math.max(startScore - 100, 100);
    }

    void nextUpper() {
        startScore = Math.min(startScore + 100, 99900);
    }

    void prevLower() {
        rate = Math.max(rate - 1, 1);
    }

    void nextLower() {
        // rate stays within 1..99, two digits.
        rate = Math.min(rate + 1, 99);
    }
}
