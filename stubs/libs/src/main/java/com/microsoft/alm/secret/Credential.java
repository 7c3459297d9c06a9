/*
 * Stand-in for com.microsoft.alm.secret.Credential (Microsoft's auth secure storage library, which
 * no registry serves): a user name and its secret, as WindowsTokenCredentialsStore uses them.
 */
package com.microsoft.alm.secret;

public class Credential {
    public final String Username;
    public final String Password;

    public Credential(String username, String password) {
        this.Username = username;
        this.Password = password;
    }
}
