/*
 * Robolectric tests that drive sign-up, log-in, password mails, backup and restore in HomeActivity
 * against the local cloud server, then check the server's users, backups and outbox and the values
 * saved in SharedPreferences. Every test runs with the cloud server started and the premium
 * subscription already bought, both done before any test calls start. The helpers signUp, logIn
 * and backUp each end by polling with waitUntil for the effect of the app's background request: a
 * stored cookie, a changed cookie, or one more backup on the server.
 */
package com.bridarix.smartreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CloudTest extends AppTest {
    @Before
    public void cloudServerAndProUser() throws Exception {
        cloudServer();
        // Bought before the activity starts, so the app sees a premium user from its first screen
        // on.
        billing().purchase("premium.subscription");
    }

    private void signUp(String email, String password) throws Exception {
        View login = loginDialog();
        login.findViewById(R.id.queSignup).performClick();
        type(login, R.id.signupEmailEditText, email);
        type(login, R.id.signupUsernameEditText, "Ann");
        type(login, R.id.signupPasswordEditText, password);
        login.findViewById(R.id.signupButton).performClick();
        // The cookie appears only once the server has answered the sign-up, so later steps can
        // rely on a session.
        waitUntil(() -> settings.contains(HomeActivity.KEY_COOKIE));
    }

    private void logIn(String email, String password) throws Exception {
        // Remembers the current cookie, or an empty string, so the wait below ends only when the
        // log-in has stored a different one.
        String cookie = settings.getString(HomeActivity.KEY_COOKIE, "");
        View login = loginDialog();
        login.findViewById(R.id.queLogin).performClick();
        type(login, R.id.loginUsernameEditText, email);
        type(login, R.id.loginPasswordEditText, password);
        login.findViewById(R.id.loginButton).performClick();
        waitUntil(() -> !settings.getString(HomeActivity.KEY_COOKIE, "").equals(cookie));
    }

    private void backUp(String name) throws Exception {
        // Counting from the current size lets backUp be called when backups already exist.
        int before = server.backups.size();
        click(menu(), R.id.textBackup);
        type(dialog(), R.id.backupNameText, name);
        click(dialog(), R.id.confirmButton);
        waitUntil(() -> server.backups.size() == before + 1);
    }

    @Test
    public void signUpAndLogInStoreTheSession() throws Exception {
        activity = start();
        View login = loginDialog();
        login.findViewById(R.id.queSignup).performClick();
        // With every field empty the app stops at the e-mail check and only shows a toast.
        login.findViewById(R.id.signupButton).performClick();
        assertEquals("Enter an e-mail", ShadowToast.getTextOfLatestToast());

        signUp("ann@example.org", "secret");
        assertEquals("secret", server.users.get("ann@example.org"));
        // The provider is stored as the ordinal of the CRENDENTIAL_PROVIDER value.
        assertEquals(HomeActivity.CRENDENTIAL_PROVIDER.CUSTOM.ordinal(), settings.getInt(HomeActivity.KEY_CREDENTIAL_PROVIDER, 0));
        assertEquals("Ann", settings.getString(HomeActivity.KEY_USER_NAME, ""));
        assertEquals("ann@example.org", settings.getString(HomeActivity.KEY_EMAIL_ID, ""));
        final String firstCookie = settings.getString(HomeActivity.KEY_COOKIE, "");

        logIn("ann@example.org", "secret");
        // A second log-in replaces the session cookie instead of reusing the first one.
        assertNotEquals(firstCookie, settings.getString(HomeActivity.KEY_COOKIE, ""));
    }

    @Test
    public void forgottenLoginPasswordIsMailedWithoutLoggingIn() throws Exception {
        server.users.put("ann@example.org", "secret");
        activity = start();
        View login = loginDialog();
        login.findViewById(R.id.queLogin).performClick();
        login.findViewById(R.id.forgotPasswordText).performClick();
        assertEquals("Enter an e-mail", ShadowToast.getTextOfLatestToast());
        type(login, R.id.loginUsernameEditText, "ann@example.org");
        login.findViewById(R.id.forgotPasswordText).performClick();
        // The outbox line must match exactly, recipient and text, for the wait to end.
        waitUntil(() -> server.outbox.contains("ann@example.org: Your password is secret"));
    }

    @Test
    public void backupUploadsAllTenListsAfterLoggingIn() throws Exception {
        server.users.put("ann@example.org", "secret");
        // Stored credentials but no cookie, so the backup has to log in with the saved password
        // before it can upload.
        settings.edit().putInt(HomeActivity.KEY_VERSION, 1).putInt(HomeActivity.KEY_CREDENTIAL_PROVIDER, HomeActivity.CRENDENTIAL_PROVIDER.CUSTOM.ordinal())
                .putString(HomeActivity.KEY_EMAIL_ID, "ann@example.org").putString(HomeActivity.KEY_USER_PASSWORD, "secret")
                .putString(HomeActivity.KEY_RED_LIST, "[" + task("Dentist", -1, 0, false) + "]").commit();
        activity = start();

        click(menu(), R.id.textBackup);
        click(dialog(), R.id.confirmButton);
        // An empty name is refused with a toast and the backup dialog stays open.
        assertEquals("Enter a name for the backup", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        type(dialog(), R.id.backupNameText, "Weekly");
        click(dialog(), R.id.confirmButton);
        waitUntil(() -> server.backups.size() == 1);

        // The cookie left behind shows that the app logged in on its own before uploading.
        assertTrue(settings.contains(HomeActivity.KEY_COOKIE));
        JSONObject root = server.backups.values().iterator().next().getJSONObject("root");
        assertEquals("Weekly", root.getString("identifier"));
        // The data object holds one entry for each of the ten lists, including empty ones.
        assertEquals(10, root.getJSONObject("data").length());
        assertEquals("Dentist", new JSONArray(root.getJSONObject("data").getString(HomeActivity.KEY_RED_LIST)).getJSONObject(0).getString("title"));
    }

    @Test
    public void restoreMergesABackupAndDeleteRemovesIt() throws Exception {
        long inAnHour = System.currentTimeMillis() + 3600000;
        // Two tasks with alarm ids 0 and 1: Dentist rings in an hour once; Gym repeats weekly and
        // its reminderTime, an hour before now, has already passed.
        settings.edit().putInt(HomeActivity.KEY_VERSION, 1).putInt(HomeActivity.KEY_LAST_ALARM, 1)
                .putString(HomeActivity.KEY_RED_LIST, "[" + task("Dentist", 0, inAnHour, false) + "," + task("Gym", 1, inAnHour - 7200000, true) + "]").commit();
        activity = start();
        signUp("ann@example.org", "secret");
        backUp("Weekly");
        // Without a cookie the restore has to log in again before it can list the backups.
        settings.edit().remove(HomeActivity.KEY_COOKIE).commit();

        click(menu(), R.id.textRestore);
        // The restore dialog fills its adapter after a background request, so the test polls its
        // static instance.
        waitUntil(() -> RestoreDialog.instance != null && RestoreDialog.instance.restoreAdapter.getCount() == 1);
        RestoreDialog restore = RestoreDialog.instance;
        ListView backups = (ListView) restore.findViewById(R.id.restoreList);
        View item = restore.restoreAdapter.getView(0, null, backups);
        // Each row reads as the backup's identifier, a slash and the day of the backup as
        // dd-MM-yyyy.
        assertEquals("Weekly/" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()), ((TextView) item.findViewById(R.id.itemText)).getText().toString());

        item.findViewById(R.id.restoreButton).performClick();
        idle();
        JSONArray red = list(HomeActivity.KEY_RED_LIST);
        // Restoring merges rather than replaces: the backup's two tasks are appended after the two
        // already stored, giving 4.
        assertEquals(4, red.length());
        assertEquals("Dentist", red.getJSONObject(2).getString("title"));
        // Restored tasks get new alarm ids counted on from KEY_LAST_ALARM: it was 1, so they get 2
        // and 3 and the counter ends at 3.
        assertEquals(2, red.getJSONObject(2).getInt("alarmID"));
        assertEquals(3, settings.getInt(HomeActivity.KEY_LAST_ALARM, -1));
        assertEquals(4, tabList(activity, R.id.redTab).getCount());
        // The restored one-off task is scheduled under its new id 2 at its original time.
        assertTrue(alarms().stream().anyMatch(alarm -> alarm.operation.equals(alarmIntent(2)) && alarm.getTriggerAtMs() == inAnHour));
        // the weekly task that rang two hours ago rings next week, not at once
        assertTrue(alarms().stream().anyMatch(alarm -> alarm.operation.equals(alarmIntent(3)) && alarm.getTriggerAtMs() == inAnHour - 7200000 + 7L * 24 * 60 * 60 * 1000));

        item.findViewById(R.id.deleteButton).performClick();
        // Deleting removes the backup on the server and its row in the dialog.
        waitUntil(() -> server.backups.isEmpty() && restore.restoreAdapter.getCount() == 0);
    }

    @Test
    public void forgottenPrivatePasswordIsMailedToTheRecoveryAddress() throws Exception {
        activity = start();
        signUp("ann@example.org", "secret");
        // A private-lists password and recovery address are saved directly, as if private mode had
        // been set up earlier.
        settings.edit().putString(HomeActivity.PASSWORD_KEY, "1234").putString(HomeActivity.KEY_BACKUP_EMAIL_ID, "ann.recovery@example.org").commit();

        click(menu(), R.id.textSwitch);
        // With a password saved, the switch opens the password prompt, whose forgot link mails the
        // password to the recovery address.
        click(dialog(), R.id.forgotPasswordText);
        waitUntil(() -> server.outbox.contains("ann.recovery@example.org: Your private lists' password is 1234"));
    }
}
