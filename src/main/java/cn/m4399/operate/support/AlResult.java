package cn.m4399.operate.support;

import java.io.Serializable;

/**
 * Result may be returned by external SDKs or some public API when tried to
 * perform some tasks, which is used to tell clients the operate status. The
 * task status in fact is just composed of a status code and corresponding
 * message, which also shows success or not.
 *
 * @param <Data> The returned data corresponding to this result.
 */
public class AlResult<Data> implements Serializable {
    /**
     * Shared instances carry no data; their codes match SUCCESS and FAILED.
     */
    public static final AlResult<Void> OK = new AlResult<>(0, true, "success");
    public static final AlResult<Void> BAD = new AlResult<>(3, false, "failed");

    public static final int SUCCESS = 0;
    public static final int CANCELLED = 1;
    public static final int PROCESSING = 2;
    public static final int FAILED = 3;
    public static final int TIMEOUT = 4;
    public static final int ABORTED = 5;
    public static final int NOT_INIT = 6;
    public static final int STATE_CORRUPT = 7;
    public static final int CONFIG_MISS = 8;
    public static final int UNKNOWN = 9;
    public static final int NETWORK_ERROR_DATA_INCOMPLETE = 180;
    public static final int NETWORK_ERROR_AUTH_FAILURE = 181;
    public static final int NETWORK_ERROR_CLIENT_ERROR = 182;
    public static final int NETWORK_ERROR_ERROR_NETWORK = 183;
    public static final int NETWORK_ERROR_NO_CONNECTION = 184;

    /**
     * Networks' errors. Codes from {@code NETWORK_ERROR_AUTH_FAILURE} to
     * {@code NETWORK_ERROR_OTHER} make {@link #isNetworkError()} return
     * {@code true}.
     */
    public static final int NETWORK_ERROR_PARSE_RESPONSE = 185;
    public static final int NETWORK_ERROR_SERVER_ERROR = 186;
    public static final int NETWORK_ERROR_TIMEOUT = 187;
    public static final int NETWORK_ERROR_OTHER = 188;

    private final int code;
    private final String message;
    private final boolean success;

    /**
     * Transient, so data is lost when the result is serialized.
     */
    private transient Data data;

    /**
     * Constructs task result with status code, message and data returned.
     *
     * @param code        The state will always be 0, 1 or etc. Please see {@link
     *                    AlResult#SUCCESS}, {@link AlResult#CANCELLED}, and so
     *                    on.
     * @param success     True if operation succeeded, otherwise false.
     * @param messageRsId The resource id of the message string.
     */
    public AlResult(int code, boolean success, int messageRsId) {
        // Resolves the message at construction, so resources must be available at that point.
        this(code, success, Res.getString(messageRsId));
    }

    /**
     * Constructs task result with status code, message and data returned.
     *
     * @param code        The state will always be 0, 1 or etc. Please see {@link
     *                    AlResult#SUCCESS}, {@link AlResult#CANCELLED}, and so
     *                    on.
     * @param success     True if operation succeeded, otherwise false.
     * @param messageRsId The resource id of the message string.
     * @param data        Data needed to be returned corresponding to the
     *                    result.
     */
    public AlResult(int code, boolean success, int messageRsId,
                       Data data) {
        this(code, success, messageRsId);

        this.data = data;
    }

    /**
     * Constructs task result with status code, message and data returned.
     *
     * @param code    The state will always be 0, 1 or etc. Please see {@link
     *                AlResult#SUCCESS}, {@link AlResult#CANCELLED}, and so on.
     * @param success True if operation succeeded, otherwise false.
     * @param message The operate msg returned, which might be explanation.
     */
    public AlResult(int code, boolean success, String message) {
        this.code = code;
        this.message = message;
        this.success = success;
    }

    /**
     * Constructs task result with status code, message and data returned.
     *
     * @param code    The state will always be **0**, **1** or etc. Please see
     *                {@link AlResult#SUCCESS}, {@link AlResult#CANCELLED}, and
     *                so on.
     * @param success True if operation succeeded, otherwise false.
     * @param message The operate msg returned, which might be explanation.
     * @param data    Data needed to be returned corresponding to the result.
     */
    public AlResult(int code, boolean success, String message,
                       Data data) {
        this(code, success, message);

        this.data = data;
    }

    /**
     * Copies the status only; data is left null.
     */
    public AlResult(AlResult<?> from) {
        code = from.code;
        message = from.message;
        success = from.success;
    }

    public AlResult(AlResult<?> from, Data data) {
        this(from);

        this.data = data;
    }

    /**
     * Get the code for the task result.
     *
     * @return The state.
     */
    public int code() {
        return code;
    }

    /**
     * Get the corresponding data.
     *
     * @return The data returned by task.
     */
    public final Data data() {
        return data;
    }

    /**
     * Return true if the task failed because of a network error.
     *
     * @return True if task failed because of network part.
     */
    public boolean isNetworkError() {
        // Range 181..188; 180 (DATA_INCOMPLETE) is excluded.
        return code >= NETWORK_ERROR_AUTH_FAILURE
                && code <= NETWORK_ERROR_OTHER;
    }

    /**
     * Get the msg for the task result.
     *
     * @return The msg.
     */
    public String message() {
        return message;
    }

    /**
     * Tell whether the operate succeeded or not.
     *
     * @return True if succeeded, otherwise false.
     */
    public boolean success() {
        return success;
    }

    @Override
    public String toString() {
        return "Result{" +
                "mCode=" + code +
                ", mMessage='" + message + '\'' +
                ", mSuccess=" + success +
                ", mData=" + data +
                '}';
    }
}
