/*
 * Gives tests an installed-app list and signed-in accounts on the Robolectric device.
 */
package com.obnomex.commons;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

/** What the device has installed and signed in. */
public class Device {
    /**
     * Registers a PackageInfo that has only its package name set; that is enough for code that
     * checks whether a package is installed.
     */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A Google account with the user data that Google sign-in reads. */
    public static Account addGoogleAccount(String name, String id, String displayName) {
        // The account type "com.google" and the "id" and "displayName" user data are what Google
        // sign-in reads back.
        Account account = new Account(name, "com.google");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(account);
        accounts.setUserData(account, "id", id);
        accounts.setUserData(account, "displayName", displayName);
        return account;
    }
}
