// Stand-in for the Kakao SDK v1 (com.kakao.sdk:usermgmt), not served by any registry: keeps the adapter the app registers at start.
package com.kakao.auth;

public final class KakaoSDK {
    private static KakaoAdapter adapter;

    public static void init(KakaoAdapter kakaoAdapter) {
        adapter = kakaoAdapter;
        Session.current = new Session(kakaoAdapter.getApplicationConfig(), kakaoAdapter.getSessionConfig());
    }

    public static KakaoAdapter getAdapter() {
        return adapter;
    }
}
