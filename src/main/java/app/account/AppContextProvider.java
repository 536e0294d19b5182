package app.account;

import android.content.Context;

import com.fenlatra.spick.App;

import d.i.a.h;

/**
 * A stateless singleton that returns App.getAppContext() on every call.
 */
public final class AppContextProvider implements h {

    public static final AppContextProvider INSTANCE;

    @Override
    public final Context a() {
        return App.getAppContext();
    }

    static {
        INSTANCE = new AppContextProvider();
    }
}
