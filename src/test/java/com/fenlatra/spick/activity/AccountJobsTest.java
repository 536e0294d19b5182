/*
 * Runs the account screens under Robolectric against the local API server, checking both what the
 * screens show and what the server then holds. The screens covered are e-mail, Kakao and Naver
 * login, joining, password reset and change, withdrawal, settings and terms. Members are usually
 * made straight through call or join, so only the screen under test acts. Each screen is driven
 * with type and clicks. Because results arrive asynchronously, waitFor, nextStarted and
 * clickForToast wait for the started Intent or toast. The session the app writes to the default
 * SharedPreferences is read back through prefs.
 */
package com.fenlatra.spick.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Backend.waitFor;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.fenlatra.spick.R;
import com.google.android.material.tabs.TabLayout;
import com.kakao.auth.AuthType;
import com.kakao.auth.Session;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.usermgmt.response.model.AgeRange;
import com.kakao.usermgmt.response.model.Gender;
import com.kakao.usermgmt.response.model.UserAccount;
import com.nhn.android.naverlogin.OAuthLogin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import apiserver.ApiServer;
import app.api.ApiClient;
import app.api.AppUtils2;
import app.ui.loading.LoadingDialog;
import testsupport.Backend;

/** The account jobs (issue 5) through the app's screens, against the API server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * This is static so the static helpers can build URLs from it. It is assigned only in setUp,
     * so they work only after a setUp has run.
     */
    static String base;
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Backend.start returns the server's base URL, which call puts in front of each path.
        base = Backend.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Clears toasts from earlier tests so each wait sees only new ones.
        ShadowToast.reset();
    }

    // ---- helpers shared with CsJobsTest

    static JSONObject call(String path, String body, String token) throws Exception {
        // Sends one request straight to the server without the app: a GET without a body,
        // otherwise the raw form text. The reply is parsed as JSON.
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (token != null) c.setRequestProperty("access-token", token);
        if (body != null) {
            // Writing to the output stream turns the request into a POST; no Content-Type is set.
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(UTF_8));
        }
        // A status of 400 or above makes getInputStream throw, so this returns only bodies sent
        // with a success status.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8));
    }

    /** Makes an e-mail member through the server's API and returns its token. */
    static String join(String id, String pw, String nick) throws Exception {
        // Values go into the body without URL encoding, so they must not hold &, = or +. The
        // reply's token field is returned.
        return call("/v1/member/join", "sns=email&id=" + id + "&pw=" + pw + "&nickname=" + nick, null).getString("token");
    }

    /** Stores the credentials as the e-mail login does and signs in with the app's silent re-login. */
    static void signIn(SharedPreferences prefs, String id, String pw) throws Exception {
        // The password is stored encrypted, the way the screens store it, so the re-login and
        // later decrypt checks read it in the same form.
        prefs.edit().putString("id", id).putString("pw", AppUtils2.INSTANCE.encryptPassword(pw)).putString("sns", "email").commit();
        ApiClient.instance.loginWithStoredCredentials();
    }

    /**
     * Polls until an activity start is recorded. getNextStartedActivity removes the intent it
     * returns, so each start is seen only once; the one-slot array lets the lambda hand the intent
     * out.
     */
    static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    static Intent nextStarted(Class<?> expected) {
        Intent next = nextStarted();
        // The target is compared by class name, taken from the intent's component.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Clicks the view and waits for the next toast. */
    static String clickForToast(View v) {
        // Resetting first means a toast from an earlier step cannot satisfy the wait.
        ShadowToast.reset();
        v.performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The view is cast to EditText, so the id must name one. setText fires the field's text
     * watchers as typing would.
     */
    static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    // ---- login

    @Test
    public void emailLoginStoresTheSessionAndOpensTheMainScreen() throws Exception {
        // The member is made through the API first, so only the login screen itself is under test.
        join("mina@test.example", "secret1", "mina");
        EmailLoginActivity a = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        View v = a.getWindow().getDecorView();
        // The spaces around the address, together with the stored id later lacking them, show that
        // the screen trims input.
        type(v, R.id.email_edit, " mina@test.example ");
        type(v, R.id.pw_edit, "secret1");
        a.findViewById(R.id.ok_button).performClick();

        nextStarted(MainActivity.class);
        assertEquals("mina", prefs.getString("nickname", null));
        assertEquals("mina@test.example", prefs.getString("id", null));
        // The stored password differs from the typed one but decrypts back to it.
        assertNotEquals("secret1", prefs.getString("pw", null));
        assertEquals("secret1", AppUtils2.INSTANCE.decryptPassword(prefs.getString("pw", null)));
        // The stored token must be accepted on an authorized path.
        assertTrue(call("/v1/member/follow-count", null, prefs.getString("access_token", null)).getBoolean("result"));
    }

    @Test
    public void emailLoginRefusesEmptyFieldsAndShowsTheServersError() throws Exception {
        join("mina@test.example", "secret1", "mina");
        // A Kakao member with an e-mail address, used later to check the 601 answer that names its
        // sign-in type.
        call("/v1/member/join", "sns=kakao&sns_id=7&id=kim@test.example&nickname=kim", null);
        EmailLoginActivity a = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        View v = a.getWindow().getDecorView(), ok = a.findViewById(R.id.ok_button);

        // Each click meets the first failing check, in order: empty address, empty password, wrong
        // password.
        assertEquals(a.getString(R.string.hint_email), clickForToast(ok));
        type(v, R.id.email_edit, "mina@test.example");
        assertEquals(a.getString(R.string.join_hint_password2), clickForToast(ok));
        type(v, R.id.pw_edit, "wrong1");
        assertEquals(a.getString(R.string.check_id_pw), clickForToast(ok));
        // an address that signs in with Kakao names the way it signs in
        type(v, R.id.email_edit, "kim@test.example");
        // The toast fills error_code_601 with the member's sign-in type, and no failed attempt may
        // leave a token behind.
        assertEquals(a.getString(R.string.error_code_601, "kakao"), clickForToast(ok));
        assertNull(prefs.getString("access_token", null));
    }

    @Test
    public void kakaoLoginJoinsANewMemberAndLogsInAKnownOne() {
        // The test sets the profile the Kakao login hands back; its id becomes the sns_id extra.
        UserManagement.signedInProfile = new MeV2Response(4242L, "kimi", null,
                new UserAccount("kimi@kakao.example", AgeRange.AGE_20_29, Gender.FEMALE));
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.kakao_login_button).performClick();

        // An unknown Kakao id leads to the detail screen, with the sign-in type and id as extras.
        Intent next = nextStarted(JoinDetailActivity.class);
        assertEquals("kakao", next.getStringExtra("sns"));
        assertEquals("4242", next.getStringExtra("sns_id"));
        JoinDetailActivity d = Robolectric.buildActivity(JoinDetailActivity.class, next).setup().get();
        // The profile's gender and age range preselect the radio buttons, and AGE_20_29 ends up
        // stored as age 20.
        assertTrue(((RadioButton) d.findViewById(R.id.female_button)).isChecked());
        assertTrue(((RadioButton) d.findViewById(R.id.age20_button)).isChecked());
        d.findViewById(R.id.ok_button).performClick();
        nextStarted(MainActivity.class);
        assertEquals("kakao", prefs.getString("sns", null));
        assertEquals(20, prefs.getInt("age", 0));

        // With the preferences cleared, a second login by the same Kakao id finds the member and
        // goes straight to the main screen, filling nickname and id from the account.
        prefs.edit().clear().commit();
        a.findViewById(R.id.kakao_login_button).performClick();
        nextStarted(MainActivity.class);
        assertEquals("kimi", prefs.getString("nickname", null));
        assertEquals("kimi@kakao.example", prefs.getString("id", null));
    }

    @Test
    public void naverLoginWithATakenNicknameAsksForAnother() throws Exception {
        join("navi@test.example", "secret1", "navi");
        // The Naver login here returns this id, and the e-mail member joined above already holds
        // the nickname it brings.
        OAuthLogin.signedInId = "navi";
        OtherLoginActivity a = Robolectric.buildActivity(OtherLoginActivity.class).setup().get();
        a.findViewById(R.id.naver_login_button).performClick();

        // The taken nickname leads to the nickname screen, with the account's e-mail as the id
        // extra.
        Intent next = nextStarted(NicknameActivity.class);
        assertEquals("navi@naver.example", next.getStringExtra("id"));
        NicknameActivity n = Robolectric.buildActivity(NicknameActivity.class, next).setup().get();
        View v = n.getWindow().getDecorView(), check = n.findViewById(R.id.nickname_check_text);
        // A one-letter nickname leaves the check unselected, and OK refuses with nickname_check.
        type(v, R.id.nickname_edit, "n");
        assertFalse(check.isSelected());
        assertEquals(n.getString(R.string.nickname_check), clickForToast(n.findViewById(R.id.ok_button)));
        type(v, R.id.nickname_edit, "navi2");
        // The availability check answers asynchronously, so the test waits for the check text to
        // turn selected.
        waitFor(check::isSelected);
        n.findViewById(R.id.ok_button).performClick();

        // The detail screen gets the new nickname along with the Naver type and id.
        next = nextStarted(JoinDetailActivity.class);
        assertEquals("navi2", next.getStringExtra("nickname"));
        assertEquals("naver", next.getStringExtra("sns"));
        assertEquals("navi", next.getStringExtra("sns_id"));
    }

    @Test
    public void kakaoLoginWithTheServerDownClosesTheDialogAndSaysTryAgain() {
        UserManagement.signedInProfile = new MeV2Response(4243L, "kora", null,
                new UserAccount("kora@kakao.example", AgeRange.AGE_20_29, Gender.FEMALE));
        // The spick.api property points the app's calls at port 1, where nothing answers, so the
        // login fails.
        System.setProperty("spick.api", "http://127.0.0.1:1");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(a.getString(R.string.try_again), clickForToast(a.findViewById(R.id.kakao_login_button)));
        // After the failure the loading dialog must be gone.
        assertNull(LoadingDialog.instance.dialog);
    }

    @Test
    public void naverLoginWithTheServerDownClosesTheDialogAndSaysTryAgain() {
        OAuthLogin.signedInId = "navi";
        System.setProperty("spick.api", "http://127.0.0.1:1");
        OtherLoginActivity a = Robolectric.buildActivity(OtherLoginActivity.class).setup().get();
        assertEquals(a.getString(R.string.try_again), clickForToast(a.findViewById(R.id.naver_login_button)));
        assertNull(LoadingDialog.instance.dialog);
    }

    // ---- join

    @Test
    public void joinMakesTheMemberAndLogsIn() throws Exception {
        JoinActivity j = Robolectric.buildActivity(JoinActivity.class).setup().get();
        View v = j.getWindow().getDecorView();
        type(v, R.id.email_edit, "new@mail.net");
        // The address and nickname are checked with the server asynchronously, and each counts
        // only once its check text turns selected.
        waitFor(() -> j.findViewById(R.id.email_check_text).isSelected());
        type(v, R.id.nickname_edit, "newbie");
        waitFor(() -> j.findViewById(R.id.nickname_check_text).isSelected());
        type(v, R.id.pw_edit, "secret1");
        type(v, R.id.pw_edit2, "secret1");
        // Matching passwords show password_match at once, before any click.
        assertEquals(j.getString(R.string.password_match), ((TextView) j.findViewById(R.id.pw_check_text)).getText().toString());
        j.findViewById(R.id.ok_button).performClick();

        Intent next = nextStarted(JoinDetailActivity.class);
        JoinDetailActivity d = Robolectric.buildActivity(JoinDetailActivity.class, next).setup().get();
        View ok = d.findViewById(R.id.ok_button);
        // The detail screen asks for gender before age.
        assertEquals(d.getString(R.string.select_gender), clickForToast(ok));
        ((RadioGroup) d.findViewById(R.id.gender_group)).check(R.id.male_button);
        assertEquals(d.getString(R.string.select_age), clickForToast(ok));
        ((RadioGroup) d.findViewById(R.id.age_group)).check(R.id.age30_button);
        ok.performClick();
        nextStarted(MainActivity.class);
        // The join stores the password encrypted and the gender as M.
        assertNotEquals("secret1", prefs.getString("pw", null));
        assertEquals("secret1", AppUtils2.INSTANCE.decryptPassword(prefs.getString("pw", null)));
        assertEquals("M", prefs.getString("gender", null));
        // A fresh login through the API shows the server kept the chosen age.
        JSONObject login = call("/v1/member/login", "sns=email&id=new@mail.net&pw=secret1", null);
        assertEquals(30, login.getJSONObject("data").getInt("age"));
    }

    @Test
    public void joinFormChecksTheIdNicknameAndPasswords() throws Exception {
        // This existing member makes the address and the nickname taken.
        join("taken@test.example", "secret1", "taken");
        JoinActivity j = Robolectric.buildActivity(JoinActivity.class).setup().get();
        View v = j.getWindow().getDecorView(), ok = j.findViewById(R.id.ok_button);
        View emailCheck = j.findViewById(R.id.email_check_text);

        type(v, R.id.email_edit, "taken@test.example");
        // A drained queue means the server has answered; for a taken address the check stays
        // unselected.
        waitFor(() -> j.getEmailQueue().isEmpty());
        assertFalse(emailCheck.isSelected());
        // free on the server but not an address
        type(v, R.id.email_edit, "no-address");
        waitFor(() -> j.getEmailQueue().isEmpty());
        assertFalse(emailCheck.isSelected());
        // An address that failed its check blocks the form with email_check.
        assertEquals(j.getString(R.string.email_check), clickForToast(ok));

        type(v, R.id.email_edit, "fresh@mail.net");
        waitFor(emailCheck::isSelected);
        type(v, R.id.nickname_edit, "taken");
        waitFor(() -> j.getNicknameQueue().isEmpty());
        assertEquals(j.getString(R.string.nickname_check), clickForToast(ok));
        // A one-letter nickname passes the server check yet fails the form's own rule with
        // join_hint_nickname.
        type(v, R.id.nickname_edit, "x");
        waitFor(() -> j.findViewById(R.id.nickname_check_text).isSelected());
        assertEquals(j.getString(R.string.join_hint_nickname), clickForToast(ok));
        type(v, R.id.nickname_edit, "fresh");
        waitFor(() -> j.getNicknameQueue().isEmpty());
        // Five characters fail the length rule. Six pass it, leaving the mismatch with the second
        // field as the failure.
        type(v, R.id.pw_edit, "12345");
        assertEquals(j.getString(R.string.join_hint_password), clickForToast(ok));
        type(v, R.id.pw_edit, "123456");
        type(v, R.id.pw_edit2, "123457");
        assertEquals(j.getString(R.string.password_not_match), ((TextView) j.findViewById(R.id.pw_check_text)).getText().toString());
        assertEquals(j.getString(R.string.password_not_match), clickForToast(ok));
        // None of the refused clicks started another screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- password

    @Test
    public void forgotPasswordMailsATemporaryOne() throws Exception {
        join("lost@test.example", "secret1", "lost");
        ForgotActivity f = Robolectric.buildActivity(ForgotActivity.class).setup().get();
        View ok = f.findViewById(R.id.ok_button);
        // The screen wants an address, then reports the mail and closes.
        assertEquals(f.getString(R.string.hint_email), clickForToast(ok));
        type(f.getWindow().getDecorView(), R.id.email_edit, "lost@test.example");
        assertEquals(f.getString(R.string.mail_sent), clickForToast(ok));
        assertTrue(f.isFinishing());

        // The server keeps each mail in ApiServer.outbox. The last one starts with the recipient
        // and a tab, and ends with the temporary password after its last space.
        List<String> mails = ApiServer.outbox;
        String mail = mails.get(mails.size() - 1);
        String temp = mail.substring(mail.lastIndexOf(' ') + 1);
        assertTrue(mail.startsWith("lost@test.example\t"));
        // The temporary password now logs in, and the old one no longer does.
        assertTrue(call("/v1/member/login", "sns=email&id=lost@test.example&pw=" + temp, null).getBoolean("result"));
        assertFalse(call("/v1/member/login", "sns=email&id=lost@test.example&pw=secret1", null).getBoolean("result"));
    }

    @Test
    public void changedPasswordIsUsedBySilentRelogin() throws Exception {
        join("pat@test.example", "secret1", "pat");
        // Signing in gives the change screen a session and stored credentials.
        signIn(prefs, "pat@test.example", "secret1");
        ChangePwActivity c = Robolectric.buildActivity(ChangePwActivity.class).setup().get();
        View v = c.getWindow().getDecorView(), ok = c.findViewById(R.id.ok_button);
        type(v, R.id.cur_pw_edit, "wrong1");
        type(v, R.id.pw_edit, "secret2");
        type(v, R.id.pw_edit2, "secret2");
        // A wrong current password is refused with error_code_602.
        assertEquals(c.getString(R.string.error_code_602), clickForToast(ok));
        type(v, R.id.cur_pw_edit, "secret1");
        assertEquals(c.getString(R.string.success_change_password), clickForToast(ok));
        assertTrue(c.isFinishing());

        // an expired token: the 401 answer makes ApiClient log in again with the new password
        prefs.edit().putString("access_token", "expired").commit();
        // With the token expired, getAuthorized can succeed only if the re-login uses the new
        // password kept by the change screen.
        JSONObject counts = ApiClient.instance.getAuthorized("https://api.app.example/v1/member/follow-count", null);
        assertTrue(counts.getBoolean("result"));
        assertNotEquals("expired", prefs.getString("access_token", null));
    }

    // ---- withdrawal

    @Test
    public void withdrawalWithPasswordRemovesTheMember() throws Exception {
        join("bye@test.example", "secret1", "bye");
        signIn(prefs, "bye@test.example", "secret1");
        WithdrawalActivity w = Robolectric.buildActivity(WithdrawalActivity.class).setup().get();
        View ok = w.findViewById(R.id.ok_button);
        // The form checks in order: a reason chosen, the agreement ticked, then text for the third
        // reason, whose choice enables the reason field.
        assertEquals(w.getString(R.string.select_membership_withdrawal), clickForToast(ok));
        ((RadioGroup) w.findViewById(R.id.radio_group)).check(R.id.radio_button3);
        assertTrue(w.findViewById(R.id.reason_edit).isEnabled());
        assertEquals(w.getString(R.string.agree_membership_withdrawal), clickForToast(ok));
        // performClick toggles the CheckBox.
        w.findViewById(R.id.withdrawal_check).performClick();
        assertEquals(w.getString(R.string.fill_reason), clickForToast(ok));
        type(w.getWindow().getDecorView(), R.id.reason_edit, "moving away");
        ok.performClick();

        // The reason text travels to the confirm screen as an extra.
        Intent next = nextStarted(WithdrawalConfirmActivity.class);
        assertEquals("moving away", next.getStringExtra("reason"));
        WithdrawalConfirmActivity c = Robolectric.buildActivity(WithdrawalConfirmActivity.class, next).setup().get();
        type(c.getWindow().getDecorView(), R.id.pw_edit, "secret2");
        // A wrong password on the confirm screen is refused with error_code_602.
        assertEquals(c.getString(R.string.error_code_602), clickForToast(c.findViewById(R.id.ok_button)));
        type(c.getWindow().getDecorView(), R.id.pw_edit, "secret1");
        c.findViewById(R.id.ok_button).performClick();
        nextStarted(MainActivity.class);
        // Leaving clears the uuid and token, and the server's login then answers 601 for the
        // removed member.
        assertNull(prefs.getString("uuid", null));
        assertNull(prefs.getString("access_token", null));
        assertEquals(601, call("/v1/member/login", "sns=email&id=bye@test.example&pw=secret1", null).getInt("error_code"));
    }

    @Test
    public void socialWithdrawalLogsOutOfKakaoAndRemovesTheMember() throws Exception {
        // The Kakao member is made through the API, with only its token and Kakao id stored and no
        // e-mail credentials.
        String token = call("/v1/member/join", "sns=kakao&sns_id=99&id=kay@kakao.example&nickname=kay", null).getString("token");
        prefs.edit().putString("access_token", token).putString("sns", "kakao").putString("sns_id", "99").commit();
        WithdrawalActivity w = Robolectric.buildActivity(WithdrawalActivity.class).setup().get();
        // The session is opened so the test can check that leaving closes it.
        Session.getCurrentSession().open(AuthType.KAKAO_ACCOUNT, w);
        assertTrue(Session.getCurrentSession().isOpened());

        ((RadioGroup) w.findViewById(R.id.radio_group)).check(R.id.radio_button1);
        // The first reason needs no text, and a social member gets a confirm dialog instead of the
        // password screen.
        w.findViewById(R.id.withdrawal_check).performClick();
        w.findViewById(R.id.ok_button).performClick();
        // Idling lets the dialog fragment's transaction run so the fragment can be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) w.getSupportFragmentManager().findFragmentByTag("leave");
        confirm.getDialog().findViewById(R.id.ok_button).performClick();

        nextStarted(MainActivity.class);
        // The Kakao session is closed, the stored sns_id is removed, and the server answers 404
        // for the Kakao id.
        assertFalse(Session.getCurrentSession().isOpened());
        assertNull(prefs.getString("sns_id", null));
        assertEquals(404, call("/v1/member/login", "sns=kakao&sns_id=99&id=kay@kakao.example", null).getInt("error_code"));
    }

    // ---- settings and terms

    static Preference byTitle(PreferenceGroup group, String title) {
        // Searches depth first through nested groups for the preference whose title equals the
        // text. It returns null when none matches, and the caller's performClick then throws.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (title.contentEquals(p.getTitle())) return p;
            if (p instanceof PreferenceGroup && byTitle((PreferenceGroup) p, title) != null) return byTitle((PreferenceGroup) p, title);
        }
        return null;
    }

    @Test
    public void settingsOpenTheAccountAndServiceScreensAndKeepTheToggles() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivity.SettingsFragment f = (SettingsActivity.SettingsFragment) s.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        // The switch starts at its default of true and a click turns it off, while the untouched
        // comments toggle keeps true.
        f.findPreference("pref_push_like").performClick();
        assertFalse(prefs.getBoolean("pref_push_like", true));
        assertTrue(prefs.getBoolean("pref_comments", true));

        // Titles and screens are paired by index, so both arrays must keep the same order and
        // length.
        int[] titles = {R.string.change_password, R.string.withdrawal, R.string.customer_service, R.string.notice, R.string.terms_and_conditions_service};
        Class<?>[] screens = {ChangePwActivity.class, WithdrawalActivity.class, CustomerServiceActivity.class, NoticeActivity.class, TermsActivity.class};
        for (int i = 0; i < titles.length; i++) {
            // nextStarted consumes each started intent before the next title is clicked.
            byTitle(f.getPreferenceScreen(), s.getString(titles[i])).performClick();
            nextStarted(screens[i]);
        }
        // the withdrawal screen's up arrow goes back to these settings
        WithdrawalActivity w = Robolectric.buildActivity(WithdrawalActivity.class).setup().get();
        // NavUtils takes the parent from the activity's declared parent, so the up arrow returns
        // to settings.
        assertEquals(SettingsActivity.class.getName(), NavUtils.getParentActivityIntent(w).getComponent().getClassName());
    }

    @Test
    public void termsOpenAtTheChosenTabWithItsText() {
        // The position extra selects the pager page shown first.
        Intent i = new Intent(app, TermsActivity.class).putExtra("position", 1);
        TermsActivity t = Robolectric.buildActivity(TermsActivity.class, i).setup().get();
        // Idling lets the pager attach its pages.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) t.findViewById(R.id.pager)).getCurrentItem());
        TabLayout tabs = t.findViewById(R.id.tab_layout);
        assertEquals(t.getString(R.string.location_terms), tabs.getTabAt(2).getText().toString());
        // FragmentPagerAdapter tags each page android:switcher: with the pager id and position,
        // which is how page 1 is found.
        Fragment page = t.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        String text = ((TextView) page.requireView().findViewById(R.id.text_view)).getText().toString();
        // Page 1 holds the privacy policy text.
        assertTrue(text, text.startsWith("Spick Privacy Policy"));
    }
}
