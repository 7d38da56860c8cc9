// Stand-in for the UC game SDK (a sign-in and billing service, not to be had here).
package cn.uc.gamesdk.info;

public class FeatureSwitch {
    private final boolean payHistory;
    private final boolean vipInfo;

    public FeatureSwitch(boolean payHistory, boolean vipInfo) {
        this.payHistory = payHistory;
        this.vipInfo = vipInfo;
    }
}
