// Stand-in for the Kakao SDK v1 (com.kakao.sdk:usermgmt), not served by any registry: the session options an app hands to the SDK.
package com.kakao.auth;

public interface ISessionConfig {
    boolean isUsingWebviewTimer();

    boolean isSecureMode();

    AuthType[] getAuthTypes();

    boolean isSaveFormData();

    ApprovalType getApprovalType();
}
