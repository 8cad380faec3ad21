/*
 * Stand-in for the TalkingData game analytics SDK (not rebuilt here): virtual currency rewards.
 */
package com.tendcloud.tenddata;

public class TDGAVirtualCurrency {
    public static void onReward(double amount, String reason) {
        TalkingDataGA.report("onReward " + amount + " " + reason);
    }
}
