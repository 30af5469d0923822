/*
 * Holds an immutable uid and order number plus an optional passthrough string that can be set in
 * chain style.
 */
package cn.m4399.operate;

public class FaceVerifyOrder {
    public final String uid;
    public final String orderNo;
    private String passthrough;

    public FaceVerifyOrder(String uid, String orderNo) {
        this.uid = uid;
        this.orderNo = orderNo;
    }

    public String getPassthrough() {
        // A null passthrough reads as the empty JSON object "{}", while toString prints the raw
        // null.
        return passthrough == null ? "{}" : passthrough;
    }

    @Override
    public String toString() {
        return "FvWorkOrder{" +
                "uid='" + uid + '\'' +
                ", orderNo='" + orderNo + '\'' +
                ", passthrough='" + passthrough + '\'' +
                '}';
    }

    /**
     * Returns this so it can be chained straight after the constructor.
     */
    public FaceVerifyOrder setPassthrough(String passthrough) {
        this.passthrough = passthrough;
        return this;
    }
}
