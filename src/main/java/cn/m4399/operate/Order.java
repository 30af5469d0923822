package cn.m4399.operate;

import java.io.Serializable;

/**
 * An order that the game wants paid: the amount in yuan and the game's own order mark.
 */
public class Order implements Serializable {
    /**
     * The longest order mark accepted.
     */
    public static final int MARK_MAX_LENGTH = 100;
    /**
     * The characters an order mark may hold.
     */
    public static final String MARK_CHARSETS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-";

    /**
     * Whole yuan; the amount is an int, so no fraction is held.
     */
    protected int money;
    /**
     * MARK_MAX_LENGTH and MARK_CHARSETS are published for callers; the constructor stores the mark
     * as given.
     */
    protected String mark;
    protected String commodity;
    protected boolean supportExcess;
    protected String passthrough;

    /**
     * Commodity, excess and passthrough are optional. They start null or false and are set through
     * the chained setters.
     */
    public Order(int money, String mark) {
        this.money = money;
        this.mark = mark;
    }

    public int money() {
        return money;
    }

    public String mark() {
        return mark;
    }

    /**
     * @param commodity The goods' name shown on the pay page.
     */
    public Order commodity(String commodity) {
        this.commodity = commodity;
        return this;
    }

    public String commodity() {
        return commodity;
    }

    public boolean hasCommodity() {
        // Null and "" both count as having no commodity.
        return null != commodity && commodity.length() > 0;
    }

    /**
     * @param supportExcess Whether the user may pay more than the amount, the excess becoming game
     *                      currency.
     */
    public Order supportExcess(boolean supportExcess) {
        this.supportExcess = supportExcess;
        return this;
    }

    public boolean supportExcess() {
        return supportExcess;
    }

    /**
     * @param passthrough JSON handed back untouched with the order's result.
     */
    public Order passthrough(String passthrough) {
        this.passthrough = passthrough;
        return this;
    }

    public String passthrough() {
        return passthrough;
    }

    @Override
    public String toString() {
        // Every field is shown, passthrough included.
        return "Order{" +
                "money=" + money +
                ", mark='" + mark + '\'' +
                ", commodity='" + commodity + '\'' +
                ", supportExcess=" + supportExcess +
                ", passthrough='" + passthrough + '\'' +
                '}';
    }
}
