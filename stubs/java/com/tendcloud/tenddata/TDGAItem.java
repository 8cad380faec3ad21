/*
 * Stand-in for the TalkingData game analytics SDK (not rebuilt here): item purchases and uses.
 */
package com.tendcloud.tenddata;

public class TDGAItem {
    public static void onPurchase(String item, int number, double price) {
        TalkingDataGA.report("onPurchase " + item + " " + number + " " + price);
    }

    public static void onUse(String item, int number) {
        TalkingDataGA.report("onUse " + item + " " + number);
    }
}
