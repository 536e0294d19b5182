// Stand-in for the Kakao SDK v1 (com.kakao.sdk:usermgmt), not served by any registry: the signed-in user's profile.
package com.kakao.usermgmt.response;

import com.kakao.usermgmt.response.model.UserAccount;

/**
 * Holds a signed-in user's id, nickname, profile image path and account, all set once at
 * construction.
 */
public class MeV2Response {
    private final long id;
    private final String nickname;
    private final String profileImagePath;
    private final UserAccount kakaoAccount;

    public MeV2Response(long id, String nickname, String profileImagePath, UserAccount kakaoAccount) {
        this.id = id;
        this.nickname = nickname;
        this.profileImagePath = profileImagePath;
        this.kakaoAccount = kakaoAccount;
    }

    public long getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileImagePath() {
        return profileImagePath;
    }

    public UserAccount getKakaoAccount() {
        return kakaoAccount;
    }
}
