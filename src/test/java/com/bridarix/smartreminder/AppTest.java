package com.bridarix.smartreminder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.facebook.AccessToken;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import taskcloud.CloudServer;

/** Starts the app as Android does and drives it through its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Context context;
    SharedPreferences settings;
    CloudServer server;
    HomeActivity activity;

    @Before
    public void signedOutAndPublic() {
        context = RuntimeEnvironment.getApplication();
        settings = context.getSharedPreferences(HomeActivity.PREFS_NAME, 0);
        HomeActivity.isPrivateMode = false;
        AccessToken.setCurrentAccessToken(null);
        Plus.PeopleApi.signedIn = null;
    }

    @After
    public void stopServer() throws Exception {
        if (server != null)
            server.stop();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * Starts the cloud server stand-in; the proxy settings bring the app's requests to it, and its
     * certificate is trusted, as a device trusts the real server's.
     */
    void cloudServer() throws Exception {
        server = CloudServer.start(0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(server.port()));
        HttpsURLConnection.setDefaultSSLSocketFactory(CloudServer.sslContext().getSocketFactory());
    }

    HomeActivity start() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    /** Opens the profile menu of the started HomeActivity. */
    Dialog menu() {
        activity.findViewById(R.id.menuButton).performClick();
        idle();
        return dialog();
    }

    View loginDialog() {
        click(menu(), R.id.textLogin);
        return activity.getSupportFragmentManager().findFragmentByTag("fragment_login").getView();
    }

    /** Binds the Play Store's billing service stand-in, as the host does when the app asks for it. */
    BillingService billing() {
        BillingService billing = new BillingService(context);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), billing);
        return billing;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background threads of the app have done what is asked. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.call());
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** Brings a control on the screen as a finger scrolls to it: it must show whole, its label on one line. */
    static void assertShowsWhole(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        Rect visible = new Rect();
        assertTrue(view.getGlobalVisibleRect(visible) && visible.width() == view.getWidth() && visible.height() == view.getHeight());
        if (view instanceof TextView) {
            TextView label = (TextView) view;
            Layout lines = label.getLayout();
            assertTrue(lines.getLineCount() == 1 && lines.getLineWidth(0) <= label.getWidth() - label.getTotalPaddingLeft() - label.getTotalPaddingRight());
        }
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    static void type(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }

    JSONArray list(String key) throws Exception {
        return new JSONArray(settings.getString(key, "[]"));
    }

    static List<String> titles(JSONArray tasks) throws Exception {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tasks.length(); i++)
            titles.add(tasks.getJSONObject(i).getString("title"));
        return titles;
    }

    /** A stored task as the app writes it; an alarmID of -1 is a task without reminder. */
    static String task(String title, int alarmID, long reminderTime, boolean repeat) {
        return "{\"title\":\"" + title + "\",\"description\":\"" + title + " details\",\"alarmID\":" + alarmID
                + ",\"reminderTime\":" + reminderTime + ",\"alarmRepeat\":" + repeat + "}";
    }

    List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The app's alarm for a task id, as AlarmReceiver gets it. */
    PendingIntent alarmIntent(int alarmID) {
        return PendingIntent.getBroadcast(context, alarmID, new Intent(context, AlarmReceiver.class), 0);
    }

    static ListView tabList(HomeActivity activity, int tabId) {
        return (ListView) activity.findViewById(tabId).findViewById(R.id.tabList);
    }

    static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    /** Adds a task through the add dialog of the tab with the given container id. */
    static void addTask(HomeActivity activity, int tabId, String title) {
        activity.findViewById(tabId).findViewById(R.id.addButton).performClick();
        idle();
        Dialog add = dialog();
        type(add, R.id.taskTitle, title);
        type(add, R.id.taskDetails, title + " details");
        click(add, R.id.taskSave);
    }
}
