// Stand-in for the Kakao SDK v1 (com.kakao.sdk:usermgmt), not served by any registry: receives the signed-in profile.
package com.kakao.usermgmt.callback;

import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.response.MeV2Response;

public abstract class MeV2ResponseCallback {
    public abstract void onSessionClosed(ErrorResult errorResult);

    public abstract void onSuccess(MeV2Response result);
}
