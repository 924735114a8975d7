// Stand-in for Facebook Login's login manager (a sign-in service): this machine signs in to no
// Facebook account, so logging out has nothing to end.
package com.facebook.login;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
    }
}
