// Stand-in for the Kakao SDK v1 (com.kakao.sdk:usermgmt), not served by any registry: told when a sign-in opens or fails.
package com.kakao.auth;

import com.kakao.util.exception.KakaoException;

public interface ISessionCallback {
    void onSessionOpened();

    void onSessionOpenFailed(KakaoException exception);
}
