/*
 * Static game tables: three arrays of 14 entries created when the class loads, a fixed 18-entry
 * stageSizes list, and other arrays and texts that stay null until assigned.
 */
package com.dalrevan.FairyTaleCard13Lite;

public class CardTables {
    /**
     * Each of these three arrays has 14 entries, so valid indices run from 0 to 13.
     */
    public static int[] scores = new int[14];
    public static int[] counts = new int[14];
    public static int[] timers = new int[14];
    public static int bonusChance;
    public static int[] startScores;
    public static int[] scoreRates;
    public static int[] bonusIntervals;
    public static int[] balloonGroups;
    public static int[] bonusChances;
    public static byte[][] actorOffsetX;
    public static byte[][] actorOffsetY;
    public static int[][] strategyChances;
    public static int[][] intGridI;
    public static String introText;
    public static String creditsText;
    public static String helpText;
    public static String[][][] balloonTexts;
    final public static int[] stageSizes = {8, 1, 0, 2, 5, 4, 1, 3, 4, 5, 3, 5, 6, 5, 2, 5, 7, 5};
    GameState resources;
}
