// Stand-in for the UC game SDK (a sign-in and billing service, not to be had here).
package cn.uc.gamesdk.info;

public class PaymentInfo {
    String customInfo;
    int serverId;
    String roleId;
    String notifyUrl;
    float amount;

    public void setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }
}
