/*
 * Stand-in for the TalkingData game analytics SDK (not rebuilt here): the player's account; each change is
 * reported.
 */
package com.tendcloud.tenddata;

/**
 * Each method only passes a text line, with the account id, to TalkingDataGA.report.
 */
public class TDGAAccount {
    public enum AccountType {
        ANONYMOUS, REGISTERED, TYPE1, TYPE2, TYPE3, TYPE4
    }

    private final String accountId;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        TalkingDataGA.report("setAccount " + accountId);
        return new TDGAAccount(accountId);
    }

    public void setGameServer(String gameServer) {
        TalkingDataGA.report("setGameServer " + accountId + " " + gameServer);
    }

    public void setAccountType(AccountType type) {
        TalkingDataGA.report("setAccountType " + accountId + " " + type);
    }

    public void setLevel(int level) {
        TalkingDataGA.report("setLevel " + accountId + " " + level);
    }
}
