package cn.m4399.operate;

import java.util.List;

/**
 * Told by a carrier's one-key login when the phone number has several accounts: the user picks
 * one, and {@link UserAccount#login()} goes on with it.
 */
public interface CarrierCallback {
    /**
     * @param title    The (masked) phone number.
     * @param accounts The accounts bound to it.
     */
    void showAccounts(String title, List<UserAccount> accounts);
}
