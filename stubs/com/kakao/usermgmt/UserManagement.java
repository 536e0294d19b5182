// Stand-in for the Kakao SDK v1 (com.kakao.sdk:usermgmt), not served by any registry: me() answers with the profile a test
// (or the start) puts in signedInProfile; logout closes the session.
package com.kakao.usermgmt;

import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;

public final class UserManagement {
    private static final UserManagement INSTANCE = new UserManagement();

    /** The Kakao account that signs in; stands for the one a user would pick on Kakao's screen. */
    public static MeV2Response signedInProfile;

    public static UserManagement getInstance() {
        return INSTANCE;
    }

    public void me(MeV2ResponseCallback callback) {
        // Answers at once, inside me, with no server request, where the library calls Kakao's API
        // and answers later.
        if (!Session.getCurrentSession().isOpened() || signedInProfile == null)
            callback.onSessionClosed(new ErrorResult("session closed"));
        else
            callback.onSuccess(signedInProfile);
    }

    public void requestLogout(LogoutResponseCallback callback) {
        Session.getCurrentSession().close();
        if (callback != null) callback.onCompleteLogout();
    }
}
