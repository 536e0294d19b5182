// Stand-in for the Kakao SDK v1 (com.kakao.sdk:usermgmt), not served by any registry: what the app registers with KakaoSDK.init.
package com.kakao.auth;

public abstract class KakaoAdapter {
    public abstract IApplicationConfig getApplicationConfig();

    public ISessionConfig getSessionConfig() {
        return null;
    }
}
