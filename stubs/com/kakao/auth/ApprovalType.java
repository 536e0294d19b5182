// Stand-in for the Kakao SDK v1 (com.kakao.sdk:usermgmt), not served by any registry: the app's approval type.
package com.kakao.auth;

public enum ApprovalType {
    INDIVIDUAL, PROJECT
}
