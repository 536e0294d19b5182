/*
 * Supplies the Kakao auth SDK with the application context taken from App, through one shared
 * instance built when the class loads.
 */
package app.account;

import android.content.Context;

import com.fenlatra.spick.App;

import com.kakao.auth.IApplicationConfig;

public final class AppContextProvider implements IApplicationConfig {

    public static final AppContextProvider INSTANCE;

    @Override
    public final Context getApplicationContext() {
        return App.getAppContext();
    }

    static {
        INSTANCE = new AppContextProvider();
    }
}
