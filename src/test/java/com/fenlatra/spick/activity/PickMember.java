/*
 * Logs in through ClosetMember.logIn, then uses commit to store the returned uuid and turn off
 * pref_renewal_first, so both are written before the activity under test reads them.
 */
package com.fenlatra.spick.activity;

import androidx.preference.PreferenceManager;

import com.fenlatra.spick.App;

/** A closet member (ClosetMember.logIn) who is also known by uuid and past the first-start screen. */
final class PickMember {
    private PickMember() {
    }

    static String logIn(String nickname) throws Exception {
        String uuid = ClosetMember.logIn(nickname);
        PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit()
                .putString("uuid", uuid).putBoolean("pref_renewal_first", false).commit();
        return uuid;
    }
}
