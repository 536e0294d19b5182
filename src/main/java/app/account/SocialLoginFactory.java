package app.account;

import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.ISessionConfig;
import com.kakao.auth.KakaoAdapter;

/**
 * Returns the shared AppContextProvider, and a new LoginSettings on every call to getSessionConfig.
 */
public final class SocialLoginFactory extends KakaoAdapter {

    @Override
    public IApplicationConfig getApplicationConfig() {
        return AppContextProvider.INSTANCE;
    }

    @Override
    public ISessionConfig getSessionConfig() {
        return new LoginSettings();
    }
}
