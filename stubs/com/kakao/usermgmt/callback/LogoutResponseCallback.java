// Stand-in for the Kakao SDK v1 (com.kakao.sdk:usermgmt), not served by any registry: told when the logout is done.
package com.kakao.usermgmt.callback;

public abstract class LogoutResponseCallback {
    public abstract void onCompleteLogout();
}
