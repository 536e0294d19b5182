// Stand-in for the Kakao SDK v1 (com.kakao.sdk:usermgmt), not served by any registry: opening the session signs in at once
// (no Kakao account screen) when the registered session config offers the asked auth type.
package com.kakao.auth;

import android.app.Activity;

import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Session {
    static Session current;

    private final IApplicationConfig appConfig;
    private final ISessionConfig sessionConfig;
    private final List<ISessionCallback> callbacks = new ArrayList<>();
    private boolean opened;

    Session(IApplicationConfig appConfig, ISessionConfig sessionConfig) {
        this.appConfig = appConfig;
        this.sessionConfig = sessionConfig;
    }

    public static Session getCurrentSession() {
        if (current == null) throw new IllegalStateException("Session is not initialized. Call KakaoSDK#init first.");
        return current;
    }

    public void addCallback(ISessionCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }

    public void open(AuthType authType, Activity activity) {
        AuthType[] offered = sessionConfig == null ? null : sessionConfig.getAuthTypes();
        boolean allowed = appConfig != null && appConfig.getApplicationContext() != null
                && (offered == null || authType == AuthType.KAKAO_LOGIN_ALL || Arrays.asList(offered).contains(authType));
        opened = allowed;
        // Callbacks run synchronously inside open, before it returns; the SDK calls them only
        // after its login screen finishes.
        for (ISessionCallback cb : new ArrayList<>(callbacks)) {
            if (allowed) cb.onSessionOpened();
            else cb.onSessionOpenFailed(new KakaoException("auth type not offered: " + authType));
        }
    }

    public boolean isOpened() {
        return opened;
    }

    public void close() {
        opened = false;
    }
}
