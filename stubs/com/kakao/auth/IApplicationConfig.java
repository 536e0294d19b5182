// Stand-in for the Kakao SDK v1 (com.kakao.sdk:usermgmt), not served by any registry: gives the SDK the app's context.
package com.kakao.auth;

import android.content.Context;

public interface IApplicationConfig {
    Context getApplicationContext();
}
