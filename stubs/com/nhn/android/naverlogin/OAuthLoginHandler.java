// Stand-in for the Naver login SDK (com.naver.nid:naveridlogin-android-sdk), not served by any registry: told whether the sign-in succeeded.
package com.nhn.android.naverlogin;

import android.os.Handler;
import android.os.Looper;

public abstract class OAuthLoginHandler extends Handler {
    public OAuthLoginHandler() {
        super(Looper.getMainLooper());
    }

    public abstract void run(boolean success);
}
