/*
 * Keeps a comma-separated list of recently used account names in a persistent unit. The newest
 * name is first, the list holds at most five entries, and the name being added is never repeated.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.persist.SdkProperties;

class HistoryAccounts {
    private static final int MAX_HISTORY = 5;
    private static final String SPACE_NAME = "history_accounts";
    private static final String KEY_ACCOUNTS = "accounts";

    /**
     * Puts name first and copies up to four earlier entries, skipping any equal to name. For
     * example, stored "b,a,c,d,e" plus "a" gives "a,b,c,d,e", and stored "a,b,c,d,e" plus "f"
     * gives "f,a,b,c,d".
     */
    static void addAccount(String name) {
        final SdkProperties mProp = SdkProperties.fromUnit(SPACE_NAME);
        String accounts = mProp.get(KEY_ACCOUNTS, "");
        if (null == accounts) {
            mProp.put(KEY_ACCOUNTS, name);
            return;
        }

        StringBuilder builder = new StringBuilder(name);
        int count = 0;
        for (String account : accounts.split(",")) {
            // The loop does not break at the limit. Once count reaches four, every remaining entry
            // is skipped.
            if (name.equals(account) || count >= MAX_HISTORY - 1) {
                continue;
            }
            builder.append(",");
            builder.append(account);
            count++;
        }
        mProp.put(KEY_ACCOUNTS, builder.toString()).apply();
    }

    static String getAccounts() {
        final SdkProperties mProp = SdkProperties.fromUnit(SPACE_NAME);
        return mProp.get(KEY_ACCOUNTS, "");
    }
}
