package app.account;

import d.i.a.c;
import d.i.a.g;
import d.i.a.k_2;

/**
 * Fixed values: c offers only KAKAO_ACCOUNT, a and b always return false, and d always returns
 * true.
 */
public final class LoginSettings implements k_2 {

    @Override
    public boolean a() {
        return false;
    }

    @Override
    public boolean b() {
        return false;
    }

    @Override
    public g[] c() {
        return new g[]{g.KAKAO_ACCOUNT};
    }

    @Override
    public boolean d() {
        return true;
    }

    @Override
    public c e() {
        return c.INDIVIDUAL;
    }
}
