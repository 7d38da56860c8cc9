// Stand-in for the UC game SDK (a sign-in and billing service, not to be had here).
// An order is made from the payment it pays; the stand-in records no pay way.
package cn.uc.gamesdk.info;

import java.util.UUID;

public class OrderInfo {
    private final String orderId = UUID.randomUUID().toString();
    private final float orderAmount;

    public OrderInfo(PaymentInfo payment) {
        orderAmount = payment.amount;
    }

    public String getOrderId() {
        return orderId;
    }

    public float getOrderAmount() {
        return orderAmount;
    }

    public int getPayWay() {
        return 0;
    }

    public String getPayWayName() {
        return "";
    }
}
