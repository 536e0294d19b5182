// Stand-in for the Kakao SDK v1 (com.kakao.sdk:usermgmt), not served by any registry: the ways a user can sign in.
package com.kakao.auth;

public enum AuthType {
    KAKAO_TALK, KAKAO_STORY, KAKAO_ACCOUNT, KAKAO_LOGIN_ALL
}
