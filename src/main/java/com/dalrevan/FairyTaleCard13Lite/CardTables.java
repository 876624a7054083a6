package com.dalrevan.FairyTaleCard13Lite;

public class CardTables {
    /**
     * Arrays of 14 entries each; indices must stay within 0 to 13.
     */
    public static int[] scores = new int[14];
    public static int[] counts = new int[14];
    public static int[] timers = new int[14];
    public static int count;
    public static int[] intTableB;
    public static int[] intTableC;
    public static int[] intTableD;
    public static int[] intTableN;
    public static int[] intTableJ;
    public static byte[][] byteTableF;
    public static byte[][] byteTableG;
    public static int[][] intGridH;
    public static int[][] intGridI;
    public static String stringK;
    public static String stringL;
    public static String stringM;
    public static String[][][] stringGrid;
    /**
     * Constant table of 18 entries; elements can still be changed at run time because arrays are
     * mutable, though the reference is final.
     */
    final public static int[] stageSizes = {8, 1, 0, 2, 5, 4, 1, 3, 4, 5, 3, 5, 6, 5, 2, 5, 7, 5};
    GameState resources;
}
