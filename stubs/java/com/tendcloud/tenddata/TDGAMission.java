/*
 * Stand-in for the TalkingData game analytics SDK (not rebuilt here): missions.
 */
package com.tendcloud.tenddata;

public class TDGAMission {
    public static void onBegin(String missionId) {
        TalkingDataGA.report("onBegin " + missionId);
    }

    public static void onCompleted(String missionId) {
        TalkingDataGA.report("onCompleted " + missionId);
    }

    public static void onFailed(String missionId, String cause) {
        TalkingDataGA.report("onFailed " + missionId + " " + cause);
    }
}
