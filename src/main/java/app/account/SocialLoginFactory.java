package app.account;

import d.i.a.h;
import d.i.a.k_2;
import d.i.a.l_2;

/**
 * Returns the shared AppContextProvider, and a new LoginSettings on every call to b.
 */
public final class SocialLoginFactory extends l_2 {

    @Override
    public h a() {
        return AppContextProvider.INSTANCE;
    }

    @Override
    public k_2 b() {
        return new LoginSettings();
    }
}
