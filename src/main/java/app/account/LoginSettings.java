package app.account;

import com.kakao.auth.ApprovalType;
import com.kakao.auth.AuthType;
import com.kakao.auth.ISessionConfig;

/**
 * Fixed values: getAuthTypes offers only KAKAO_ACCOUNT, isUsingWebviewTimer and isSecureMode
 * always return false, and isSaveFormData always returns true.
 */
public final class LoginSettings implements ISessionConfig {

    @Override
    public boolean isUsingWebviewTimer() {
        return false;
    }

    @Override
    public boolean isSecureMode() {
        return false;
    }

    @Override
    public AuthType[] getAuthTypes() {
        return new AuthType[]{AuthType.KAKAO_ACCOUNT};
    }

    @Override
    public boolean isSaveFormData() {
        return true;
    }

    @Override
    public ApprovalType getApprovalType() {
        return ApprovalType.INDIVIDUAL;
    }
}
