/*
 * Serializable holder of public profile fields for a new account, with a constant key string.
 */
package com.miveto.momo.ui.account;

import java.io.Serializable;

public class NewAccount implements Serializable {
    public final static String KEY_NEW_ACCOUNT = "key_new_account";

    public String name;
    public int gender;
    public long birthday;
    public String country, province, city;
    public String avatarFile;
}
