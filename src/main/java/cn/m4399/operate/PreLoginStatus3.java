package cn.m4399.operate;

/**
 * The status of operator and number.
 */
public class PreLoginStatus3 {
    /**
     * China Mobile
     */
    public static final int OPERATOR_CM = 0;
    /**
     * China Unicom
     */
    public static final int OPERATOR_CU = 1;
    /**
     * China Telecom
     */
    public static final int OPERATOR_CT = 2;
    /**
     * Other operator
     */
    public static final int OPERATOR_OTHER = 3;
    /**
     * Aliases with the same values as OPERATOR_*, so either set of names can be used.
     */
    public static final int OPERATOR_TYPE_CM = OPERATOR_CM;
    public static final int OPERATOR_TYPE_CU = OPERATOR_CU;
    public static final int OPERATOR_TYPE_CT = OPERATOR_CT;
    public static final int OPERATOR_TYPE_OTHER = OPERATOR_OTHER;

    private final long code;
    /**
     * @see #OPERATOR_CM
     * @see #OPERATOR_CT
     * @see #OPERATOR_CU
     * @see #OPERATOR_OTHER
     */
    private final int operatorType;
    private final int serviceType;
    /**
     * The desensitized number.
     */
    private final String desensitisedPhone;
    /**
     * Is a new number.
     */
    private final boolean newPhoneNo;

    /**
     * Create instance.
     *
     * @param code               The status code.
     * @param carrier            The operator code: "CM", "CU" or "CT".
     * @param serviceType        The service type.
     * @param desensitisedNumber The desensitised number.
     */
    public PreLoginStatus3(long code, String carrier, int serviceType,
                 String desensitisedNumber) {
        // The carrier-string constructors map through parseOperator; the int constructors store
        // operatorType as given, without checking the range 0 to 3.
        this.code = code;
        this.operatorType = parseOperator(carrier);
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedNumber;
        // The shorter constructors always set newPhoneNo to false.
        this.newPhoneNo = false;
    }

    /**
     * Create instance.
     *
     * @param code               The status code.
     * @param carrier            The operator code: "CM", "CU" or "CT".
     * @param serviceType        The service type.
     * @param desensitisedNumber The desensitised number.
     * @param isNewPhoneNo       If a new phone.
     */
    public PreLoginStatus3(long code, String carrier, int serviceType, String desensitisedNumber, boolean isNewPhoneNo) {
        this.code = code;
        this.operatorType = parseOperator(carrier);
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedNumber;
        this.newPhoneNo = isNewPhoneNo;
    }

    /**
     * Create instance.
     *
     * @param code               The status code.
     * @param operatorType       {@code OPERATOR_xxx}.
     * @param serviceType        The service type.
     * @param desensitisedNumber The desensitised number.
     */
    public PreLoginStatus3(long code, int operatorType, int serviceType,
                 String desensitisedNumber) {
        this.code = code;
        this.operatorType = operatorType;
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedNumber;
        this.newPhoneNo = false;
    }

    /**
     * Create instance.
     *
     * @param code               The status code.
     * @param operatorType       {@code OPERATOR_xxx}.
     * @param serviceType        The service type.
     * @param desensitisedNumber The desensitised number.
     * @param isNewPhoneNo       If a new phone.
     */
    public PreLoginStatus3(long code, int operatorType, int serviceType, String desensitisedNumber, boolean isNewPhoneNo) {
        this.code = code;
        this.operatorType = operatorType;
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedNumber;
        this.newPhoneNo = isNewPhoneNo;
    }

    /**
     * Matching is exact and case-sensitive; null, lower case or an unknown code gives
     * OPERATOR_OTHER.
     */
    private static int parseOperator(String carrier) {
        if ("CM".equals(carrier)) {
            return OPERATOR_CM;
        } else if ("CU".equals(carrier)) {
            return OPERATOR_CU;
        } else if ("CT".equals(carrier)) {
            return OPERATOR_CT;
        }
        return OPERATOR_OTHER;
    }

    public String getDesensitisedPhone() {
        return desensitisedPhone;
    }

    /**
     * @return Whether is a new phone number.
     */
    public boolean isNewPhoneNo() {
        return newPhoneNo;
    }

    /**
     * @return {@code OPERATOR_xxx}.
     */
    public int getOperatorType() {
        return operatorType;
    }

    public int getServiceType() {
        return serviceType;
    }

    @Override
    public String toString() {
        return "PreLoginStatus{" +
                "code=" + code +
                ", operatorType=" + operatorType +
                ", serviceType=" + serviceType +
                ", desensitisedPhone='" + desensitisedPhone + '\'' +
                ", newPhoneNo=" + newPhoneNo +
                '}';
    }

    public long getCode() {
        return code;
    }
}
