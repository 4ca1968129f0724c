/*
 * Drives a task reminder's main screen of red, yellow, blue and green quadrants plus a done list,
 * each a JSON array string in SharedPreferences, with private copies used while isPrivateMode is
 * set. Dialogs read a list, change it, write it back and call reloadList on the matching tab,
 * setting or canceling alarms keyed by a stored counter. Signing in runs registerRunnable then
 * loginRunnable, which stores a session cookie; backup, restore, delete and password requests send
 * it, or wait in chainedAction until a login stores one. Worker threads report through
 * toastHandler, and billing status gates ads and menu features.
 */
package com.bridarix.smartreminder;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.parse.ParseObject;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {

    /**
     * Name of the single preferences file. Every KEY_ constant below and PASSWORD_KEY is a key
     * inside it, and both onCreate and the runnables open it by this name with MODE_PRIVATE, so
     * they read and write the same values.
     */
    public static final String PREFS_NAME = "com.bridarix.smartreminder.settings";
    /**
     * Each of the four quadrant keys holds a JSON array string of task objects, "[]" when empty.
     * The legacy migration fills red from "Important Urgent", blue from "Not Important Urgent",
     * yellow from "Important Not Urgent" and green from "Not Important Not Urgent".
     */
    public static final String KEY_RED_LIST = "com.bridarix.smartreminder.settings.redrobin";
    public static final String KEY_BLUE_LIST = "com.bridarix.smartreminder.settings.blueberry";
    public static final String KEY_YELLOW_LIST = "com.bridarix.smartreminder.settings.yellowstone";
    public static final String KEY_GREEN_LIST = "com.bridarix.smartreminder.settings.greengoblin";
    /**
     * The done button in showDetails appends tasks here, in the same JSON form they had in their
     * quadrant list.
     */
    public static final String KEY_DONE_LIST = "com.bridarix.smartreminder.settings.donedeal";
    /**
     * Private counterparts of the five list keys. Every list read and write below picks these
     * instead of the public keys while isPrivateMode is true, and backupLists sends both sets.
     */
    public static final String KEY_RED_LIST_PRIVATE = "com.bridarix.smartreminder.settings.redrobin.private";
    public static final String KEY_BLUE_LIST_PRIVATE = "com.bridarix.smartreminder.settings.blueberry.private";
    public static final String KEY_YELLOW_LIST_PRIVATE = "com.bridarix.smartreminder.settings.yellowstone.private";
    public static final String KEY_GREEN_LIST_PRIVATE = "com.bridarix.smartreminder.settings.greengoblin.private";
    public static final String KEY_DONE_LIST_PRIVATE = "com.bridarix.smartreminder.settings.donedeal.private";
    /**
     * Its absence is the first-run signal. onCreate then seeds every default and migrates the
     * legacy database, and because this key is written in that same step the migration never runs
     * twice. restoreRunnable sends its value as a string, with 1 used when it is unset.
     */
    public static final String KEY_VERSION = "com.bridarix.smartreminder.settings.version";
    /**
     * Username for CUSTOM logins and for backup, restore and delete requests under CUSTOM. The
     * menu shows it as the email, falling back to KEY_BACKUP_EMAIL_ID when it is empty.
     */
    public static final String KEY_EMAIL_ID = "com.bridarix.smartreminder.settings.backupemail";
    /**
     * Written together with the private-mode password when that password is first created, and
     * sent as "email" by forgotPasswordRunnable.
     */
    public static final String KEY_BACKUP_EMAIL_ID = "com.bridarix.smartreminder.settings.backupemail.restore";
    /**
     * Holds only the name=value part of the last login's set-cookie header. An empty string means
     * no session, which makes the backup, restore, delete and password runnables start a login
     * first.
     */
    public static final String KEY_COOKIE = "com.bridarix.smartreminder.settings.cookie";
    /**
     * Stores CRENDENTIAL_PROVIDER ordinals, which onCreate reads back by indexing values(), so the
     * order of the enum's constants is part of the stored format.
     */
    public static final String KEY_CREDENTIAL_PROVIDER = "com.bridarix.smartreminder.settings.credential.provider";
    public static final String KEY_USER_NAME = "com.bridarix.smartreminder.settings.userid";
    /**
     * Stored pro flag. isPro refreshes it when it finds the subscription online, and onCreate
     * reads it to decide whether to show ads.
     */
    public static final String KEY_PRO_USER = "com.bridarix.smartreminder.settings.prouser";
    /**
     * Raw purchase JSON saved after a successful purchase in onActivityResult.
     */
    public static final String KEY_PURCHASE_DATA = "com.bridarix.smartreminder.settings.purchasedata";
    /**
     * Private-mode password. The empty string seeded on first run means none is set, which the
     * menu's mode switch checks to choose between the create and enter dialogs.
     */
    public static final String PASSWORD_KEY = "com.bridarix.smartreminder.settings.passwordkey";
    /**
     * Base address; each request appends an endpoint name such as "signup", "login", "up", "down",
     * "delete", "password" or "loginpassword".
     */
    public static final String SERVER_URL = "https://api.taskcloud.example/";
    /**
     * Last alarm id handed out. It is seeded to -1 so the first alarm gets 0; each new alarm reads
     * it, adds one and writes the result back, so ids keep rising while this key persists.
     */
    public static final String KEY_LAST_ALARM = "com.bridarix.smartreminder.settings.lastalarmid";
    /**
     * Extra keys under which each alarm intent carries the reminder Date and the task title to
     * AlarmReceiver.
     */
    public static final String KEY_ALARM_TIME = "com.bridarix.smartreminder.settings.alarmtime";
    public static final String KEY_ALARM_TITLE = "com.bridarix.smartreminder.settings.alarmtitle";
    /**
     * Password sent with KEY_EMAIL_ID as the username for CUSTOM logins.
     */
    public static final String KEY_USER_PASSWORD = "com.bridarix.smartreminder.settings.userpassword";
    /**
     * Static, so it survives the activity being recreated. onResume restores the private icon from
     * it, and every list access uses it to choose the public or private key.
     */
    public static boolean isPrivateMode = false;
    /**
     * Request code for Google sign-in resolution screens; onActivityResult uses it to tell them
     * apart from RC_BUY.
     */
    private static final int RC_SIGN_IN = 0;
    private static final String KEY_LOGIN = "com.bridarix.smartreminder.settings.loginMode";
    private static final String KEY_RECOVERY_EMAIL = "com.bridarix.smartreminder.settings.recoveryemail";
    /**
     * Static full-screen flag toggled by fullScreen; switchMode reads it to show every quadrant
     * again.
     */
    private static boolean isFullScreen = false;
    /**
     * In-memory copy of KEY_PRO_USER. isPro returns it unchanged while offline, and it is set true
     * after a successful purchase or when an owned subscription is found.
     */
    private static boolean isProUser = false;
    /**
     * Created in onCreate. Every change to a list ends with reloadList on the matching tab so it
     * shows the stored list again.
     */
    BaseTabFragment redTab, yellowTab, greenTab, blueTab;
    /**
     * Bound billing service, null until onServiceConnected and again after a disconnect. isPro and
     * goPro call it inside try blocks, so a null service ends them in the catch.
     */
    IInAppBillingService mService;
    public SharedPreferences settings;
    /**
     * Backup entries parsed by restoreRunnable on a worker thread; toastHandler passes them to the
     * restore dialog on the main thread after the message arrives.
     */
    ArrayList<RestoreObject> objects;
    /**
     * Sent as "identifier" by deleteRunnable, so it must be set before that runnable starts.
     */
    public String deleteIdentifier;
    /**
     * Sent as the username by forgotLoginPasswordRunnable, which needs no session cookie.
     */
    public String tempEmail;
    /* Client used to interact with Google APIs. */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Facebook callback manager. It has to see every activity result, which is why
     * onActivityResult forwards to it before checking request codes.
     */
    private CallbackManager callbackManager;
    /* A flag indicating that a PendingIntent is in progress and prevents
    * us from starting further intents.
    */
    private boolean mIntentInProgress;
    /*Interstitial ad*/
    private InterstitialAd mInterstitialAd;
    /**
     * Quadrant that addItem preselects in its radio group. addItem switches on it, so it must be
     * non-null by then or the switch throws a NullPointerException.
     */
    public BaseTabFragment.TYPE rawType = null;
    /**
     * Whether the alarm being set repeats weekly. addItem and editDetails initialize it, the time
     * picker updates it, and the save handlers read it, so one add or edit dialog at a time relies
     * on it.
     */
    boolean isAlarmRepeat;
    /**
     * Scratch fields reused for each alarm set or canceled; every use assigns them just before
     * reading them.
     */
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    /**
     * Current sign-in route. onCreate restores it from KEY_CREDENTIAL_PROVIDER, and each request
     * chooses its username by it.
     */
    public CRENDENTIAL_PROVIDER credentialProvider = CRENDENTIAL_PROVIDER.NONE;

    /**
     * Ordinals NONE 0, FACEBOOK 1, GOOGLE_PLUS 2 and CUSTOM 3 are what KEY_CREDENTIAL_PROVIDER
     * stores; first run seeds 0, so a new install starts at NONE.
     */
    enum CRENDENTIAL_PROVIDER {
        NONE, FACEBOOK, GOOGLE_PLUS, CUSTOM
    }

    /**
     * Request code for the subscription purchase screen started by goPro.
     */
    private static final int RC_BUY = 1831;

    /**
     * Follows the billing service binding made in onCreate, keeping mService in step with connect
     * and disconnect so other code can test it for null.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Wraps the raw binder in the AIDL proxy so calls such as getPurchases and
            // getBuyIntent reach the billing service.
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Answers whether the user owns the premium subscription. Offline it returns the cached
     * isProUser. Online it lists owned subscriptions and returns true at the first purchase whose
     * productId is "premium.subscription", saving that to the cache and preferences. A false
     * answer leaves the cache as it was, and any exception, such as an unbound service, yields
     * false. The menu calls this on the main thread for each gated item.
     */
    public boolean isPro() {
        // Once recorded, pro status keeps working without a network because the cached flag
        // answers here.
        if (!isNetworkOnline()) {
            return isProUser;
        }
        try {
            // Billing API version 3 with item type "subs" lists subscriptions; a null continuation
            // token asks for the first page of results.
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "subs", null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            // Response code 0 means success in the billing API; any other code falls through to
            // the final false.
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String continuationToken =
                        ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                // The three lists are parallel, so index i in each describes the same purchase;
                // only the parsed purchase JSON decides the result.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);
                    JSONObject purchaseJSON = new JSONObject(purchaseData);
                    // Purchases without a productId, or naming another product, are skipped and
                    // the loop moves on.
                    if (purchaseJSON.has("productId")) {
                        if (purchaseJSON.getString("productId").contentEquals("premium.subscription")) {
                            // User owns Pro
                            isProUser = true;
                            // apply updates the in-memory preferences at once and writes to disk
                            // afterwards, so the next launch's onCreate sees the flag.
                            settings.edit().putBoolean(KEY_PRO_USER, isProUser).apply();
                            return true;
                        }
                    }
                    Log.v("Purchase Data " + i, purchaseData);
                    Log.v("Signature " + i, purchaseData);
                    Log.v("SKU " + i, purchaseData);
                }
                // No owned purchase matched; the cached flag keeps whatever value it had.
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after a non-zero response code or any exception.
        return false;
    }

    /**
     * Created while the activity is constructed on the main thread, so it runs there and may touch
     * views. A message whose data has "Error" or, failing that, "Message" becomes a short toast.
     * Any other data, such as the lone "Action" key that restoreRunnable sends, opens the restore
     * dialog filled with objects.
     */
    Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String message = bundle.getString("Error");
            // "Error" wins when both keys are present; "Message" is only used when "Error" is
            // absent.
            if (message == null) {
                message = bundle.getString("Message");
            }
            if (message == null) {
                RestoreDialog restoreDialog;
                // Reuses the static dialog instance when one is set instead of creating another;
                // either way its adapter gets the latest objects before it is shown.
                if (RestoreDialog.instance != null) {
                    restoreDialog = RestoreDialog.instance;
                } else {
                    restoreDialog = new RestoreDialog(HomeActivity.this);
                }
                restoreDialog.restoreAdapter.setList(objects);
                restoreDialog.show();
            } else {
                Toast.makeText(HomeActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Reports whether the mobile or Wi-Fi network is connected. getNetworkInfo(0) and
     * getNetworkInfo(1) ask for ConnectivityManager.TYPE_MOBILE and TYPE_WIFI; Wi-Fi is checked
     * only when mobile is not connected, and any other network type counts as offline.
     */
    public boolean isNetworkOnline() {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(0);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                netInfo = cm.getNetworkInfo(1);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    status = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("Error", getString(R.string.no_internet));
            msg.setData(bundle);
            toastHandler.sendMessage(msg);
        }
        return status;
    }

    /**
     * Unbinds only when the service connected; mService stays null if the binding never completed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    /**
     * Registers the signed-in account with the server on a worker thread, then starts
     * loginRunnable. The Facebook or Google+ account id is sent as both username and password.
     * Both "success" and "user already exists" lead to a login, while "error in request", statuses
     * other than 200 and 201, and exceptions post server_issues. Offline it does nothing at all.
     */
    Runnable registerRunnable = new Runnable() {
        @Override
        public void run() {
            if (isNetworkOnline()) {
                JSONObject registerJSON = new JSONObject();
                String myID = null;
                try {
                    // The id comes from the current provider; a null access token or person throws
                    // and ends in the catch below.
                    switch (credentialProvider) {
                        case FACEBOOK:
                            myID = AccessToken.getCurrentAccessToken().getUserId();
                            break;
                        case GOOGLE_PLUS:
                            myID = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).getId();
                            break;
                        // CUSTOM leaves myID null, and org.json's put with a null value stores no
                        // mapping, so the body then carries neither username nor password.
                        case CUSTOM:
                            break;
                        // With no provider there is no id to send, so it posts a toast and returns
                        // before any connection is opened.
                        case NONE: {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("Error", "Sign in to your preferred profile");
                            msg.setData(bundle);
                            toastHandler.sendMessage(msg);
                            return;
                        }
                    }
                    // Every request in this class follows the same order: open, enable output, set
                    // method and headers, connect, write the JSON body, then read the status.
                    URL url = new URL(SERVER_URL + "signup");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.connect();

                    // Username and password are both the provider's account id, the same pair
                    // loginRunnable sends for that provider.
                    registerJSON.put("username", myID);
                    registerJSON.put("password", myID);

                    OutputStreamWriter out = new OutputStreamWriter(
                            urlConnection.getOutputStream());
                    out.write(registerJSON.toString());
                    out.close();

                    String responseText = null;
                    // getResponseCode sends the body and waits for the status line. Only 200 and
                    // 201 bodies are read, because getInputStream throws for error statuses.
                    int status = urlConnection.getResponseCode();
                    switch (status) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            br.close();
                            responseText = sb.toString();
                            urlConnection.disconnect();
                            break;
                        // default sits before HTTP_GATEWAY_TIMEOUT so both share one block: every
                        // status other than 200 and 201 posts server_issues and returns.
                        default:
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT: {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("Error", getString(R.string.server_issues));
                            msg.setData(bundle);
                            toastHandler.sendMessage(msg);
                            urlConnection.disconnect();
                            return;
                        }
                    }
                    Log.v("Register API", responseText);

                    // The reply is JSON with a "response" string; a reply without that key ends
                    // the run with no message.
                    JSONObject jsonResponse = new JSONObject(responseText);
                    if (jsonResponse.has("response")) {
                        if (jsonResponse.getString("response").equalsIgnoreCase("error in request")) {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("Error", getString(R.string.server_issues));
                            msg.setData(bundle);
                            toastHandler.sendMessage(msg);
                            urlConnection.disconnect();
                        } else if (jsonResponse.getString("response").equalsIgnoreCase("success")
                                || jsonResponse.getString("response").equalsIgnoreCase("user already exists")) {
                            urlConnection.disconnect();
                            new Thread(loginRunnable).start();
                        }
                    }
                } catch (Exception e) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("Error", getString(R.string.server_issues));
                    msg.setData(bundle);
                    toastHandler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Set only by a tap on the Google sign-in button. While false, onConnectionFailed ignores
     * failures, so the automatic connect in onStart never opens a resolution screen by itself.
     */
    private boolean mSignInClicked = false;

    /**
     * Connects on every start. If the Google account is already authorized, onConnected runs,
     * which shows a toast, stores the provider and registers again; otherwise the failure is
     * ignored unless the user has tapped sign-in.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mGoogleApiClient.connect();
    }

    /**
     * Pairs with the connect in onStart; the guard skips the call when no connection was made.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }


    /**
     * Sent as the developer payload of the buy request in goPro.
     */
    private String developerPayload = "bLua+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";

    /**
     * Asks the billing service for a buy intent for the "premium.subscription" subscription and,
     * on response 0, starts the purchase screen, whose result returns to onActivityResult as
     * RC_BUY. It runs on a new thread started from the go-pro dialog, and failures are only
     * printed.
     */
    Runnable goPro = new Runnable() {
        @Override
        public void run() {
            try {
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add("premium.subscription");
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                // Version 3 and item type "subs"; the returned bundle carries BUY_INTENT and
                // RESPONSE_CODE.
                Bundle buyIntentBundle = mService.getBuyIntent(3, "com.bridarix.smartreminder", "premium.subscription", "subs", developerPayload);
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                if (response == 0) {
                    // The empty Intent adds nothing to the sender, and the three zeros are the
                    // flag mask, flag values and extra flags.
                    startIntentSenderForResult(pendingIntent.getIntentSender(), RC_BUY, new Intent(), 0, 0, 0); //Start the purchase screen
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs once the Plus client connects: it stores GOOGLE_PLUS and the display name, which the
     * menu shows later, then starts registration with the server.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            // Clearing the flag stops onConnectionFailed from launching more resolution screens
            // after sign-in has succeeded.
            mSignInClicked = false;
            Toast.makeText(HomeActivity.this, "Succesfully signed in", Toast.LENGTH_LONG).show();
            credentialProvider = CRENDENTIAL_PROVIDER.GOOGLE_PLUS;
            settings.edit().putInt(KEY_CREDENTIAL_PROVIDER, CRENDENTIAL_PROVIDER.GOOGLE_PLUS.ordinal()).putString(KEY_USER_NAME, Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).getDisplayName()).apply();
            new Thread(registerRunnable).start();
        }

        // A suspended connection only resets the click flag and shows a toast.
        @Override
        public void onConnectionSuspended(int i) {
            mSignInClicked = false;
            Toast.makeText(HomeActivity.this, "Sign in attempt suspended", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Drives interactive sign-in. After a tap on sign-in, each failure that has a resolution
     * launches its screen for RC_SIGN_IN, and mIntentInProgress blocks a second launch until
     * onActivityResult clears it. Failures without a resolution, or before any tap, are ignored.
     */
    private GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            if (!mIntentInProgress) {

                if (mSignInClicked && connectionResult.hasResolution()) {
                    // The user has already clicked 'sign-in' so we attempt to resolve all
                    // errors until the user is signed in, or they cancel.
                    try {
                        // The in-progress flag is set only after the launch succeeds; if the
                        // launch throws, the catch leaves the flag false and connects again.
                        connectionResult.startResolutionForResult(HomeActivity.this, RC_SIGN_IN);
                        mIntentInProgress = true;
                    } catch (IntentSender.SendIntentException e) {
                        // The intent was canceled before it was sent.  Return to the default
                        // state and attempt to connect to get an updated ConnectionResult.
                        mIntentInProgress = false;
                        // Connecting again yields a fresh ConnectionResult, which comes back
                        // through this listener.
                        mGoogleApiClient.connect();
                    }
                }
            }
        }
    };

    /**
     * Handles sign-in resolution and purchase results. Every result goes to the Facebook callback
     * manager first; RC_SIGN_IN then resets the sign-in flags and reconnects, and RC_BUY records a
     * successful purchase and opens the login dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // A cancelled or failed resolution clears mSignInClicked so the reconnect below cannot
            // open another resolution screen in a loop.
            if (resultCode != RESULT_OK) {
                mSignInClicked = false;
            }

            // Cleared for any result so a later failure may launch a resolution again.
            mIntentInProgress = false;

            // After a successful resolution this reconnect completes sign-in and ends in
            // onConnected.
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.reconnect();
            }
        } else if (requestCode == RC_BUY) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    System.out.println(purchaseData);
                    if (jo.getString("productId").contentEquals("premium.subscription")) {
                        // The raw purchase JSON and the pro flag are saved together, and isProUser
                        // is set so isPro returns true even offline.
                        settings.edit().putString(KEY_PURCHASE_DATA, purchaseData).putBoolean(KEY_PRO_USER, true).apply();
                        isProUser = true;
                        FragmentManager fm = getSupportFragmentManager();
                        // After buying, the user is asked to sign in. The first argument handles
                        // the Google sign-in button; Facebook login reports through the callback
                        // manager and the FacebookCallback passed next.
                        LoginDialogFragment.newInstance(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.sign_in_button:
                                        // Ignores the tap while a connection attempt is underway,
                                        // so a second tap cannot start a parallel connect.
                                        if (!mGoogleApiClient.isConnecting()) {
                                            mSignInClicked = true;
                                            mGoogleApiClient.connect();
                                        }
                                        break;
                                }
                            }
                        }, callbackManager, new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                // Records FACEBOOK, asks the Graph API for the user's name in the
                                // background for the menu, and starts registration at once without
                                // waiting for that name, since registration uses only the access
                                // token's user id.
                                credentialProvider = CRENDENTIAL_PROVIDER.FACEBOOK;
                                settings.edit().putInt(KEY_CREDENTIAL_PROVIDER, CRENDENTIAL_PROVIDER.FACEBOOK.ordinal()).apply();
                                GraphRequest request = GraphRequest.newMeRequest(
                                        AccessToken.getCurrentAccessToken(),
                                        new GraphRequest.GraphJSONObjectCallback() {
                                            @Override
                                            public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                                                try {
                                                    Log.v("JSON", jsonObject.toString(2));
                                                    settings.edit().putString(KEY_USER_NAME, jsonObject.getString("name")).apply();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                Bundle parameters = new Bundle();
                                // Limits the Graph "me" request to id, name and link; only name is
                                // stored.
                                parameters.putString("fields", "id,name,link");
                                request.setParameters(parameters);
                                request.executeAsync();
                                new Thread(registerRunnable).start();
                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onError(FacebookException e) {

                            }
                        }).show(fm, "fragment_login");
                        Log.i("BUY", purchaseData);

                        Toast.makeText(this, R.string.buy_success, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.buy_failure, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    Toast.makeText(this, R.string.buy_failure, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
    }


    // The request that found no session cookie; it runs again once the login has stored one.
    private Runnable chainedAction;

    /**
     * Logs in on a worker thread and stores the session cookie. Facebook and Google+ accounts send
     * their id as both username and password, matching registerRunnable; CUSTOM sends the stored
     * email and password. On "success" it saves the cookie, starts chainedAction once and clears
     * it. Only one action is held, so a second request that finds no cookie before the login ends
     * replaces the first. Offline it does nothing.
     */
    Runnable loginRunnable = new Runnable() {
        @Override
        public void run() {
            if (isNetworkOnline()) {
                JSONObject loginJSON = new JSONObject();
                try {
                    URL url = new URL(SERVER_URL + "login");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestMethod("POST");
                    urlConnection.connect();

                    String myID;
                    // The provider is read after connect, which is why the NONE branch below
                    // disconnects before returning.
                    switch (credentialProvider) {
                        case FACEBOOK:
                            myID = AccessToken.getCurrentAccessToken().getUserId();
                            loginJSON.put("username", myID);
                            loginJSON.put("password", myID);
                            break;
                        case GOOGLE_PLUS:
                            myID = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).getId();
                            loginJSON.put("username", myID);
                            loginJSON.put("password", myID);
                            break;
                        // CUSTOM credentials come from preferences; empty strings are sent when
                        // none are stored.
                        case CUSTOM:
                            loginJSON.put("username", settings.getString(KEY_EMAIL_ID, ""));
                            loginJSON.put("password", settings.getString(KEY_USER_PASSWORD, ""));
                            break;
                        // With no provider there are no credentials, so it posts no_login and
                        // drops the connection.
                        case NONE: {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("Error", getString(R.string.no_login));
                            msg.setData(bundle);
                            toastHandler.sendMessage(msg);
                            urlConnection.disconnect();
                            return;
                        }
                    }

                    OutputStreamWriter out = new OutputStreamWriter(
                            urlConnection.getOutputStream());
                    out.write(loginJSON.toString());
                    out.close();

                    String responseText = null;
                    int status = urlConnection.getResponseCode();
                    // Same status handling as registerRunnable: only 200 and 201 bodies are read.
                    switch (status) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            br.close();
                            responseText = sb.toString();
                            urlConnection.disconnect();
                            break;
                        default:
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT: {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("Error", getString(R.string.server_issues));
                            msg.setData(bundle);
                            toastHandler.sendMessage(msg);
                            urlConnection.disconnect();
                            return;
                        }
                    }
                    Log.v("Login API", responseText);

                    JSONObject jsonResponse = new JSONObject(responseText);
                    if (jsonResponse.has("response")) {
                        if (jsonResponse.getString("response").equalsIgnoreCase("error in request")) {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("Error", getString(R.string.server_issues));
                            msg.setData(bundle);
                            toastHandler.sendMessage(msg);
                            urlConnection.disconnect();
                        } else if (jsonResponse.getString("response").equalsIgnoreCase("success")) {
                            // The cookie is cut at the first ';' to drop its attributes, e.g.
                            // "sid=ab12; Path=/; HttpOnly" becomes "sid=ab12". A missing header,
                            // or one with no ';', throws, and the catch posts server_issues
                            // without saving anything.
                            String cookie = urlConnection.getHeaderField("set-cookie");
                            cookie = cookie.substring(0, cookie.indexOf(';'));
                            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_COOKIE, cookie).apply();
                            // The waiting request restarts on its own thread and now finds the
                            // cookie; clearing the field afterwards makes it run only once.
                            if (chainedAction != null) {
                                new Thread(chainedAction).start();
                                chainedAction = null;
                            }
                            urlConnection.disconnect();
                        }
                    }
                } catch (Exception e) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("Error", getString(R.string.server_issues));
                    msg.setData(bundle);
                    toastHandler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Uploads finalJson, which backupLists builds before starting this runnable. With no stored
     * cookie it hands itself to loginRunnable through chainedAction and ends; once login stores a
     * cookie it runs again with the same finalJson. A "success" reply posts "Backup Successful",
     * and "error in request" or any failure posts server_issues.
     */
    Runnable backupRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String cookie = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_COOKIE, "");
                // An empty cookie means no session yet, so the upload waits for a login.
                if (cookie.length() == 0) {
                    //No Cookie Send for login
                    chainedAction = this;
                    // If that login fails, this runnable stays in chainedAction until a later
                    // login succeeds.
                    new Thread(loginRunnable).start();
                } else {
                    // No request method is set; HttpURLConnection turns its default GET into POST
                    // once output is enabled and a body is written.
                    URL url = new URL(SERVER_URL + "up");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    // The Cookie header carries the name=value pair saved by loginRunnable, tying
                    // this request to that session.
                    urlConnection.setRequestProperty("Cookie", cookie);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.connect();

                    OutputStreamWriter out = new OutputStreamWriter(
                            urlConnection.getOutputStream());
                    // The body is the whole {"root": …} object built by backupLists.
                    out.write(finalJson.toString());
                    out.close();

                    String responseText = null;
                    int status = urlConnection.getResponseCode();
                    switch (status) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            br.close();
                            responseText = sb.toString();
                            urlConnection.disconnect();
                            break;
                        default:
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT: {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("Error", getString(R.string.server_issues));
                            msg.setData(bundle);
                            toastHandler.sendMessage(msg);
                            urlConnection.disconnect();
                            return;
                        }
                    }
                    Log.v("Backup API", responseText);

                    JSONObject jsonResponse = new JSONObject(responseText);
                    // Only "error in request" and "success" are acted on; any other value ends the
                    // run with no message.
                    if (jsonResponse.has("response")) {
                        if (jsonResponse.getString("response").equalsIgnoreCase("error in request")) {
                            urlConnection.disconnect();
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("Error", getString(R.string.server_issues));
                            msg.setData(bundle);
                            toastHandler.sendMessage(msg);
                        } else if (jsonResponse.getString("response").equalsIgnoreCase("success")) {
                            urlConnection.disconnect();
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("Message", "Backup Successful");
                            msg.setData(bundle);
                            toastHandler.sendMessage(msg);
                        }
                    }
                }
            } catch (Exception e) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("Error", getString(R.string.server_issues));
                msg.setData(bundle);
                toastHandler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    };

    /**
     * Posts a forgot-password request for the private-mode password, logging in first when no
     * cookie is stored, like backupRunnable. The body holds the username chosen by provider,
     * "email" from KEY_BACKUP_EMAIL_ID and "password" from PASSWORD_KEY; a "success" reply posts
     * forgot_success.
     */
    public Runnable forgotPasswordRunnable = new Runnable() {
        @Override
        public void run() {
            JSONObject forgotJSON = new JSONObject();
            try {
                String cookie = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_COOKIE, "");
                if (cookie.length() == 0) {
                    //No Cookie Send for login
                    chainedAction = this;
                    new Thread(loginRunnable).start();
                } else {
                    URL url = new URL(SERVER_URL + "password");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Cookie", cookie);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.connect();

                    OutputStreamWriter out = new OutputStreamWriter(
                            urlConnection.getOutputStream());
                    // The provider is checked after connect; NONE disconnects and returns with
                    // only a log line, so the user sees no toast.
                    switch (credentialProvider) {
                        case FACEBOOK:
                            forgotJSON.put("username", AccessToken.getCurrentAccessToken().getUserId());
                            break;
                        case GOOGLE_PLUS:
                            forgotJSON.put("username", Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).getId());
                            break;
                        case CUSTOM:
                            forgotJSON.put("username", settings.getString(KEY_EMAIL_ID, ""));
                            break;
                        case NONE: {
                            Log.v("Forget API", "No Credential Provider");
                            urlConnection.disconnect();
                            return;

                        }
                    }
                    // Empty strings are sent when no backup email or password is stored.
                    forgotJSON.put("email", settings.getString(KEY_BACKUP_EMAIL_ID, ""));
                    forgotJSON.put("password", settings.getString(PASSWORD_KEY, ""));
                    out.write(forgotJSON.toString());
                    out.close();

                    String responseText = null;
                    int status = urlConnection.getResponseCode();
                    switch (status) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            br.close();
                            responseText = sb.toString();
                            urlConnection.disconnect();
                            break;
                        default:
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT: {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("Error", getString(R.string.server_issues));
                            msg.setData(bundle);
                            toastHandler.sendMessage(msg);
                            urlConnection.disconnect();
                            return;
                        }
                    }
                    Log.v("Forgot API", responseText);

                    JSONObject jsonResponse = new JSONObject(responseText);
                    if (jsonResponse.has("response")) {
                        if (jsonResponse.getString("response").equalsIgnoreCase("error in request")) {
                            urlConnection.disconnect();
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("Error", getString(R.string.server_issues));
                            msg.setData(bundle);
                            toastHandler.sendMessage(msg);
                        } else if (jsonResponse.getString("response").equalsIgnoreCase("success")) {
                            urlConnection.disconnect();
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("Message", getString(R.string.forgot_success));
                            msg.setData(bundle);
                            toastHandler.sendMessage(msg);
                        }
                    }
                }
            } catch (Exception e) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("Error", getString(R.string.server_issues));
                msg.setData(bundle);
                toastHandler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    };

    /**
     * Posts tempEmail as the username to "loginpassword" with no cookie and no provider check.
     * Replies are handled like the other requests: "success" posts forgot_success, while "error in
     * request", other statuses and exceptions post server_issues.
     */
    public Runnable forgotLoginPasswordRunnable = new Runnable() {
        @Override
        public void run() {
            JSONObject forgotJSON = new JSONObject();
            try {
                URL url = new URL(SERVER_URL + "loginpassword");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.connect();

                OutputStreamWriter out = new OutputStreamWriter(
                        urlConnection.getOutputStream());
                // tempEmail is read as the body is built; a null value leaves the username out of
                // the JSON.
                forgotJSON.put("username", tempEmail);
                out.write(forgotJSON.toString());
                out.close();

                String responseText = null;
                int status = urlConnection.getResponseCode();
                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        br.close();
                        responseText = sb.toString();
                        urlConnection.disconnect();
                        break;
                    default:
                    case HttpURLConnection.HTTP_GATEWAY_TIMEOUT: {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("Error", getString(R.string.server_issues));
                        msg.setData(bundle);
                        toastHandler.sendMessage(msg);
                        urlConnection.disconnect();
                        return;
                    }
                }
                Log.v("Forgot API", responseText);

                JSONObject jsonResponse = new JSONObject(responseText);
                if (jsonResponse.has("response")) {
                    if (jsonResponse.getString("response").equalsIgnoreCase("error in request")) {
                        urlConnection.disconnect();
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("Error", getString(R.string.server_issues));
                        msg.setData(bundle);
                        toastHandler.sendMessage(msg);
                    } else if (jsonResponse.getString("response").equalsIgnoreCase("success")) {
                        urlConnection.disconnect();
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("Message", getString(R.string.forgot_success));
                        msg.setData(bundle);
                        toastHandler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("Error", getString(R.string.server_issues));
                msg.setData(bundle);
                toastHandler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    };

    /**
     * Fetches the backups stored for the current account, logging in first when no cookie is
     * stored. Unlike the other endpoints, the reply's result is under "status", not "response". On
     * success each item of the "backup" array becomes a RestoreObject in a new objects list, and a
     * message carrying only "Action" makes toastHandler open the restore dialog.
     */
    Runnable restoreRunnable = new Runnable() {
        @Override
        public void run() {
            JSONObject restoreJSON = new JSONObject();
            try {
                String cookie = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_COOKIE, "");
                if (cookie.length() == 0) {
                    //No Cookie Send for login
                    chainedAction = this;
                    new Thread(loginRunnable).start();
                } else {
                    URL url = new URL(SERVER_URL + "down");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Cookie", cookie);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.connect();

                    OutputStreamWriter out = new OutputStreamWriter(
                            urlConnection.getOutputStream());
                    // KEY_VERSION is sent as a string, "1" when it is unset.
                    restoreJSON.put("version", Integer.toString(settings.getInt(KEY_VERSION, 1)));
                    switch (credentialProvider) {
                        case FACEBOOK:
                            restoreJSON.put("username", AccessToken.getCurrentAccessToken().getUserId());
                            break;
                        case GOOGLE_PLUS:
                            restoreJSON.put("username", Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).getId());
                            break;
                        case CUSTOM:
                            restoreJSON.put("username", settings.getString(KEY_EMAIL_ID, ""));
                            break;
                        case NONE: {
                            Log.v("Restore API", "No Credential Provider");
                            urlConnection.disconnect();
                            return;

                        }
                    }
                    out.write(restoreJSON.toString());
                    out.close();

                    String responseText = null;
                    int status = urlConnection.getResponseCode();
                    switch (status) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            br.close();
                            responseText = sb.toString();
                            urlConnection.disconnect();
                            break;
                        default:
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT: {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("Error", getString(R.string.server_issues));
                            msg.setData(bundle);
                            toastHandler.sendMessage(msg);
                            urlConnection.disconnect();
                            return;
                        }
                    }
                    Log.v("Restore API", responseText);

                    JSONObject jsonResponse = new JSONObject(responseText);
                    // A reply without "status" ends the run with no message.
                    if (jsonResponse.has("status")) {
                        if (jsonResponse.getString("status").equalsIgnoreCase("error in request")) {
                            urlConnection.disconnect();
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("Error", getString(R.string.server_issues));
                            msg.setData(bundle);
                            toastHandler.sendMessage(msg);
                        } else if (jsonResponse.getString("status").equalsIgnoreCase("success")) {
                            urlConnection.disconnect();
                            // A new list replaces objects rather than adding to it, so the dialog
                            // shows only the latest reply.
                            JSONArray backupArray = jsonResponse.getJSONArray("backup");
                            objects = new ArrayList<RestoreObject>();
                            for (int i = 0; i < backupArray.length(); i++) {
                                RestoreObject restoreObject = new RestoreObject(backupArray.getJSONObject(i));
                                objects.add(restoreObject);
                            }
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            // Neither "Error" nor "Message" is set, which is what makes
                            // toastHandler show the restore dialog instead of a toast.
                            bundle.putString("Action", "Restore");
                            msg.setData(bundle);
                            toastHandler.sendMessage(msg);
                        }
                    }
                }
            } catch (Exception e) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("Error", getString(R.string.server_issues));
                msg.setData(bundle);
                toastHandler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    };

    /**
     * Deletes the backup named by deleteIdentifier for the current account, logging in first when
     * no cookie is stored. On "success" it posts a toast and starts restoreRunnable, so the
     * restore dialog's list is fetched again.
     */
    Runnable deleteRunnable = new Runnable() {
        @Override
        public void run() {
            JSONObject deleteJSON = new JSONObject();
            try {
                String cookie = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_COOKIE, "");
                if (cookie.length() == 0) {
                    //No Cookie Send for login
                    chainedAction = this;
                    new Thread(loginRunnable).start();
                } else {
                    URL url = new URL(SERVER_URL + "delete");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Cookie", cookie);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.connect();

                    OutputStreamWriter out = new OutputStreamWriter(
                            urlConnection.getOutputStream());
                    switch (credentialProvider) {
                        case FACEBOOK:
                            deleteJSON.put("username", AccessToken.getCurrentAccessToken().getUserId());
                            break;
                        case GOOGLE_PLUS:
                            deleteJSON.put("username", Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).getId());
                            break;
                        case CUSTOM:
                            deleteJSON.put("username", settings.getString(KEY_EMAIL_ID, ""));
                            break;
                        case NONE: {
                            Log.v("Restore API", "No Credential Provider");
                            urlConnection.disconnect();
                            return;

                        }
                    }
                    // deleteIdentifier is read here, when the body is built, not when the thread
                    // started.
                    deleteJSON.put("identifier", deleteIdentifier);
                    out.write(deleteJSON.toString());
                    out.close();

                    String responseText = null;
                    int status = urlConnection.getResponseCode();
                    switch (status) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            br.close();
                            responseText = sb.toString();
                            urlConnection.disconnect();
                            break;
                        default:
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT: {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("Error", getString(R.string.server_issues));
                            msg.setData(bundle);
                            toastHandler.sendMessage(msg);
                            urlConnection.disconnect();
                            return;
                        }
                    }
                    Log.v("Delete API", responseText);

                    JSONObject jsonResponse = new JSONObject(responseText);
                    if (jsonResponse.has("response")) {
                        if (jsonResponse.getString("response").equalsIgnoreCase("error in request")) {
                            urlConnection.disconnect();
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("Error", getString(R.string.server_issues));
                            msg.setData(bundle);
                            toastHandler.sendMessage(msg);
                        } else if (jsonResponse.getString("response").equalsIgnoreCase("success")) {
                            urlConnection.disconnect();
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("Message", "Successfuly Deleted");
                            msg.setData(bundle);
                            toastHandler.sendMessage(msg);
                            // The restore runs on its own thread and again reports through
                            // toastHandler, which reuses RestoreDialog.instance when it is set.
                            new Thread(restoreRunnable).start();
                        }
                    }
                }
            } catch (Exception e) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("Error", getString(R.string.server_issues));
                msg.setData(bundle);
                toastHandler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    };


    /**
     * Sets up the SDKs and billing, seeds and migrates preferences on first run, prepares ads,
     * restores the sign-in provider, places the four quadrant fragments and installs the done and
     * menu button handlers. The menu dialog is rebuilt on every tap.
     */
    @SuppressLint("applyPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saves an empty "TestObject" through Parse in the background on every create; nothing
        // here waits for or reads the result.
        ParseObject testObject = new ParseObject("TestObject");
        testObject.saveInBackground();

        setContentView(R.layout.activity_home);
        // Initializes the Facebook SDK before the callback manager and login dialogs that use it
        // are created.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Only builds the client and registers the callbacks; connecting starts in onStart.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(onConnectionFailedListener)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
        // The Play Store package is set because Android 5.0 and later reject implicit intents for
        // bindService. BIND_AUTO_CREATE starts the service if needed, but mService is set later in
        // onServiceConnected, so it is still null for the rest of onCreate.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
        callbackManager = CallbackManager.Factory.create();

        //Print Hash to get Hash:
        try {
            // Logs the SHA-1 digest of each signing certificate in Base64 under "KeyHash:";
            // failures are ignored because the value is only logged.
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.bridarix.smartreminder",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.v("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {

        }


        // Same file the runnables open by name, so writes made here and there see each other.
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Gives access to the legacy task tables, which are read only in the first-run branch
        // below.
        DatabaseHandler dbHandler = new DatabaseHandler(this);

        // First-run branch: seeds empty lists, version 1, no pro, provider NONE, an empty password
        // and alarm counter -1, then appends legacy database tasks to the new lists.
        if (!settings.contains(KEY_VERSION)) {
            // apply updates the in-memory map before returning, so the reads just below already
            // see these "[]" values before the disk write finishes.
            settings.edit().putInt(KEY_VERSION, 1).putBoolean(KEY_PRO_USER, false).putInt(KEY_CREDENTIAL_PROVIDER, 0).putString(KEY_RED_LIST, "[]").putString(KEY_BLUE_LIST, "[]")
                    .putString(KEY_YELLOW_LIST, "[]").putString(KEY_GREEN_LIST, "[]").putString(KEY_DONE_LIST, "[]")
                    .putString(KEY_RED_LIST_PRIVATE, "[]").putString(KEY_BLUE_LIST_PRIVATE, "[]")
                    .putString(KEY_YELLOW_LIST_PRIVATE, "[]").putString(KEY_GREEN_LIST_PRIVATE, "[]").putString(KEY_DONE_LIST_PRIVATE, "[]").putString(PASSWORD_KEY, "").putInt(KEY_LAST_ALARM, -1).apply();

            //Migrate the old database tasks
            List<LegacyTask> redList = dbHandler.readalltask("Important Urgent", "todo");
            List<LegacyTask> blueList = dbHandler.readalltask("Not Important Urgent", "todo");
            List<LegacyTask> yellowList = dbHandler.readalltask("Important Not Urgent", "todo");
            List<LegacyTask> greenList = dbHandler.readalltask("Not Important Not Urgent", "todo");

            // One exception aborts the rest of the migration, but lists written before it stay,
            // and KEY_VERSION is already set, so the migration does not run again.
            try {
                //Red List
                String jsonArray = settings.getString(KEY_RED_LIST, "[]");
                JSONArray redTaskJsonArray = new JSONArray();
                // "[]" is skipped rather than parsed; both paths give an empty array.
                if (!jsonArray.equalsIgnoreCase("[]")) {
                    redTaskJsonArray = new JSONArray(jsonArray);
                }
                for (LegacyTask lTask : redList) {
                    TaskObject task = new TaskObject(lTask);
                    redTaskJsonArray.put(task.toJSON());
                }
                // The same array object is extended with scheduled tasks below and written again,
                // so this first write is later replaced.
                settings.edit().putString(HomeActivity.KEY_RED_LIST,redTaskJsonArray.toString()).apply();

                //Blue List
                jsonArray = settings.getString(KEY_BLUE_LIST, "[]");
                JSONArray blueTaskJsonArray = new JSONArray();
                if (!jsonArray.equalsIgnoreCase("[]")) {
                    blueTaskJsonArray = new JSONArray(jsonArray);
                }
                for (LegacyTask lTask : blueList) {
                    TaskObject task = new TaskObject(lTask);
                    blueTaskJsonArray.put(task.toJSON());
                }
                settings.edit().putString(HomeActivity.KEY_BLUE_LIST,blueTaskJsonArray.toString()).apply();

                //Green List
                jsonArray = settings.getString(KEY_GREEN_LIST, "[]");
                JSONArray greenTaskJsonArray = new JSONArray();
                if (!jsonArray.equalsIgnoreCase("[]")) {
                    greenTaskJsonArray = new JSONArray(jsonArray);
                }
                for (LegacyTask lTask : greenList) {
                    TaskObject task = new TaskObject(lTask);
                    greenTaskJsonArray.put(task.toJSON());
                }
                settings.edit().putString(HomeActivity.KEY_GREEN_LIST,greenTaskJsonArray.toString()).apply();

                //Yellow List
                jsonArray = settings.getString(KEY_YELLOW_LIST, "[]");
                JSONArray yellowTaskJsonArray = new JSONArray();
                if (!jsonArray.equalsIgnoreCase("[]")) {
                    yellowTaskJsonArray = new JSONArray(jsonArray);
                }
                for (LegacyTask lTask : yellowList) {
                    TaskObject task = new TaskObject(lTask);
                    yellowTaskJsonArray.put(task.toJSON());
                }
                settings.edit().putString(HomeActivity.KEY_YELLOW_LIST,yellowTaskJsonArray.toString()).apply();

                // Scheduled legacy tasks join the quadrant named by their _type and an alarm is
                // set for each. Tasks with an alarm get fresh ids from the counter in order: with
                // the counter at -1, a red and then a blue scheduled task get ids 0 and 1. A _type
                // matching none of the four strings is dropped.
                List<LegacyTask> scheduledList = dbHandler.sreadalltask("scheduled");
                for (LegacyTask lTask : scheduledList) {
                    if (lTask._type.equalsIgnoreCase("Important Urgent")) {
                        TaskObject task = new TaskObject(lTask);
                        // An alarmID other than -1 after conversion marks a task with an alarm;
                        // the converted id is replaced so it falls in the counter's range and
                        // cannot clash with ids handed out later.
                        if (task.alarmID != -1) {
                            task.alarmID = settings.getInt(HomeActivity.KEY_LAST_ALARM, -1) + 1;
                            settings.edit().putInt(HomeActivity.KEY_LAST_ALARM, task.alarmID).apply();
                        }
                        redTaskJsonArray.put(task.toJSON());
                        alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent(this, AlarmReceiver.class);
                        intent.putExtra(HomeActivity.KEY_ALARM_TIME, task.reminderTime);
                        intent.putExtra(HomeActivity.KEY_ALARM_TITLE, task.title);
                        // The alarm id doubles as the PendingIntent request code, which lets
                        // showDetails and editDetails rebuild a matching PendingIntent to cancel
                        // it. With flags 0 an existing PendingIntent on the same request code
                        // would come back with its old extras, so distinct ids keep each title.
                        alarmIntent = PendingIntent.getBroadcast(this, task.alarmID, intent, 0);
                        alarmMgr.set(AlarmManager.RTC_WAKEUP, task.reminderTime.getTime(), alarmIntent);
                    } else if (lTask._type.equalsIgnoreCase("Not Important Urgent")) {
                        TaskObject task = new TaskObject(lTask);
                        if (task.alarmID != -1) {
                            task.alarmID = settings.getInt(HomeActivity.KEY_LAST_ALARM, -1) + 1;
                            settings.edit().putInt(HomeActivity.KEY_LAST_ALARM, task.alarmID).apply();
                        }
                        blueTaskJsonArray.put(task.toJSON());
                        alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent(this, AlarmReceiver.class);
                        intent.putExtra(HomeActivity.KEY_ALARM_TIME, task.reminderTime);
                        intent.putExtra(HomeActivity.KEY_ALARM_TITLE, task.title);
                        alarmIntent = PendingIntent.getBroadcast(this, task.alarmID, intent, 0);
                        alarmMgr.set(AlarmManager.RTC_WAKEUP, task.reminderTime.getTime(), alarmIntent);
                    } else if (lTask._type.equalsIgnoreCase("Important Not Urgent")) {
                        TaskObject task = new TaskObject(lTask);
                        if (task.alarmID != -1) {
                            task.alarmID = settings.getInt(HomeActivity.KEY_LAST_ALARM, -1) + 1;
                            settings.edit().putInt(HomeActivity.KEY_LAST_ALARM, task.alarmID).apply();
                        }
                        yellowTaskJsonArray.put(task.toJSON());
                        alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent(this, AlarmReceiver.class);
                        intent.putExtra(HomeActivity.KEY_ALARM_TIME, task.reminderTime);
                        intent.putExtra(HomeActivity.KEY_ALARM_TITLE, task.title);
                        alarmIntent = PendingIntent.getBroadcast(this, task.alarmID, intent, 0);
                        alarmMgr.set(AlarmManager.RTC_WAKEUP, task.reminderTime.getTime(), alarmIntent);
                    } else if (lTask._type.equalsIgnoreCase("Not Important Not Urgent")) {
                        TaskObject task = new TaskObject(lTask);
                        if (task.alarmID != -1) {
                            task.alarmID = settings.getInt(HomeActivity.KEY_LAST_ALARM, -1) + 1;
                            settings.edit().putInt(HomeActivity.KEY_LAST_ALARM, task.alarmID).apply();
                        }
                        greenTaskJsonArray.put(task.toJSON());
                        alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent(this, AlarmReceiver.class);
                        intent.putExtra(HomeActivity.KEY_ALARM_TIME, task.reminderTime);
                        intent.putExtra(HomeActivity.KEY_ALARM_TITLE, task.title);
                        alarmIntent = PendingIntent.getBroadcast(this, task.alarmID, intent, 0);
                        alarmMgr.set(AlarmManager.RTC_WAKEUP, task.reminderTime.getTime(), alarmIntent);
                    }
                }

                // Writes the four arrays again now that they include the scheduled tasks.
                settings.edit().putString(HomeActivity.KEY_RED_LIST,redTaskJsonArray.toString()).apply();
                settings.edit().putString(HomeActivity.KEY_GREEN_LIST,greenTaskJsonArray.toString()).apply();
                settings.edit().putString(HomeActivity.KEY_BLUE_LIST,blueTaskJsonArray.toString()).apply();
                settings.edit().putString(HomeActivity.KEY_YELLOW_LIST,yellowTaskJsonArray.toString()).apply();

                //Done List
                List<LegacyTask> doneList = dbHandler.dreadalltask("done");
                // Done tasks are copied as they are, and no alarms are set for them.
                jsonArray = settings.getString(KEY_DONE_LIST, "[]");
                JSONArray doneTaskJsonArray = new JSONArray();
                if (!jsonArray.equalsIgnoreCase("[]")) {
                    doneTaskJsonArray = new JSONArray(jsonArray);
                }
                for (LegacyTask lTask : doneList) {
                    TaskObject task = new TaskObject(lTask);
                    doneTaskJsonArray.put(task.toJSON());
                }
                settings.edit().putString(HomeActivity.KEY_DONE_LIST,doneTaskJsonArray.toString()).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // mService is not bound yet at this point, so the stored flag decides whether ads load.
        isProUser = settings.getBoolean(KEY_PRO_USER, false);

        // Non-pro users get the banner loaded and an interstitial prepared; pro users get the
        // banner hidden instead.
        if (!isProUser) {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // Prepare the interstitial ad
            mInterstitialAd = new InterstitialAd(this);
            // Insert the Ad Unit ID
            mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));

            // Reloads after every close so a fresh interstitial is ready; the first load is
            // requested just below.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    //Load the next interstitial.
                    requestNewInterstitial();
                }
            });
            requestNewInterstitial();
        } else {
            // The banner view stays in the layout but is hidden, so no ad request is made for pro
            // users.
            AdView mAdView = (AdView) findViewById(R.id.adView);
            mAdView.setVisibility(View.GONE);
        }

        // values() is indexed by the stored ordinal; the default 0 gives NONE.
        credentialProvider = CRENDENTIAL_PROVIDER.values()[settings.getInt(KEY_CREDENTIAL_PROVIDER, 0)];


        // The four fragments are kept in fields so list changes can call reloadList on them;
        // replace puts each into its container in one transaction.
        redTab = BaseTabFragment.newInstance(BaseTabFragment.TYPE.RED);
        yellowTab = BaseTabFragment.newInstance(BaseTabFragment.TYPE.YELLOW);
        blueTab = BaseTabFragment.newInstance(BaseTabFragment.TYPE.BLUE);
        greenTab = BaseTabFragment.newInstance(BaseTabFragment.TYPE.GREEN);
        getSupportFragmentManager().beginTransaction().replace(R.id.redTab, redTab).replace(R.id.yellowTab, yellowTab).replace(R.id.blueTab, blueTab).replace(R.id.greenTab, greenTab).commit();

        // The done list is viewed through DoneDialog, not through a quadrant fragment.
        findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoneDialog doneDialog = new DoneDialog(HomeActivity.this);
                doneDialog.show();
            }
        });


        // Builds the profile menu anew on every tap so it reflects the current provider, pro
        // status, names and mode. Items that need pro send non-pro taps to the upgrade button.
        findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog d = new Dialog(HomeActivity.this);
                d.setCanceledOnTouchOutside(true);
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.setContentView(R.layout.layout_profile_menu);
                // Under Facebook or Google+ the avatar is loaded with Picasso from the account;
                // all three signed-in providers show "Logged In", and NONE keeps the layout's
                // default text.
                switch (credentialProvider) {
                    case FACEBOOK:
                        // The avatar comes from the Graph API picture URL for the access token's
                        // user id, with a placeholder until it loads.
                        Picasso.with(HomeActivity.this).load("https://graph.facebook.com/" + AccessToken.getCurrentAccessToken().getUserId() + "/picture?").placeholder(R.drawable.placeholder).into((ImageView) d.findViewById(R.id.imageView));
                        ((TextView) d.findViewById(R.id.textLogin)).setText("Logged In");
                        break;
                    case GOOGLE_PLUS:
                        Picasso.with(HomeActivity.this).load(Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).getUrl()).placeholder(R.drawable.placeholder).into((ImageView) d.findViewById(R.id.imageView));
                        ((TextView) d.findViewById(R.id.textLogin)).setText("Logged In");
                        break;
                    case CUSTOM:
                        ((TextView) d.findViewById(R.id.textLogin)).setText("Logged In");
                }

                // Hides the upgrade row for pro users; online this asks the billing service.
                if (isPro()) {
                    d.findViewById(R.id.upgradeProLayout).setVisibility(View.GONE);
                }

                // The window attributes are taken now and applied, with the corner position, just
                // before the dialog is shown.
                WindowManager.LayoutParams wmlp = d.getWindow().getAttributes();
                String userName = settings.getString(KEY_USER_NAME, "");
                String userEmail = settings.getString(KEY_EMAIL_ID, "");
                // Under CUSTOM the login email is shown, otherwise the email given when the
                // private password was created, if any. An empty value hides its text view but
                // keeps its space.
                if (userEmail.length() == 0)
                    userEmail = settings.getString(KEY_BACKUP_EMAIL_ID, "");
                if (userName.length() != 0) {
                    ((TextView) d.findViewById(R.id.textUserName)).setText(userName);
                } else {
                    d.findViewById(R.id.textUserName).setVisibility(View.INVISIBLE);
                }
                if (userEmail.length() != 0) {
                    ((TextView) d.findViewById(R.id.textEmail)).setText(userEmail);
                } else {
                    d.findViewById(R.id.textEmail).setVisibility(View.INVISIBLE);
                }

                ((TextView) d.findViewById(R.id.textSwitch)).setText(isPrivateMode ? R.string.action_switch_public : R.string.action_switch_private);
                // Closes the menu and opens the upgrade dialog; accepting starts goPro on a new
                // thread, and the purchase result returns to onActivityResult.
                d.findViewById(R.id.proButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                        final Dialog proDialog = new Dialog(HomeActivity.this);
                        proDialog.setCanceledOnTouchOutside(true);
                        proDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        proDialog.setContentView(R.layout.layout_go_pro);

                        proDialog.show();

                        proDialog.findViewById(R.id.cancelProButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                proDialog.dismiss();
                            }
                        });

                        proDialog.findViewById(R.id.acceptProButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new Thread(goPro).start();
                                proDialog.dismiss();
                            }
                        });

                    }
                });

                // Pro users get the login dialog. Non-pro taps run the upgrade button's listener
                // through performClick, which closes this menu and opens the upgrade dialog;
                // backup, restore and the mode switch gate the same way.
                d.findViewById(R.id.textLogin).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isPro()) {
                            d.findViewById(R.id.proButton).performClick();
                        } else {
                            d.dismiss();
                            FragmentManager fm = getSupportFragmentManager();
                            LoginDialogFragment.newInstance(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switch (v.getId()) {
                                        case R.id.sign_in_button:
                                            if (!mGoogleApiClient.isConnecting()) {
                                                mSignInClicked = true;
                                                mGoogleApiClient.connect();
                                            }
                                            break;
                                    }
                                }
                            }, callbackManager, new FacebookCallback<LoginResult>() {
                                @Override
                                public void onSuccess(LoginResult loginResult) {
                                    // Unlike the callback shown after a purchase, this one stores
                                    // only the provider and starts registration; the display name
                                    // is not fetched here.
                                    credentialProvider = CRENDENTIAL_PROVIDER.FACEBOOK;
                                    settings.edit().putInt(KEY_CREDENTIAL_PROVIDER, CRENDENTIAL_PROVIDER.FACEBOOK.ordinal()).apply();

                                    new Thread(registerRunnable).start();
                                }

                                @Override
                                public void onCancel() {

                                }

                                @Override
                                public void onError(FacebookException e) {

                                }
                            }).show(fm, "fragment_login");
                        }
                    }
                });

                d.findViewById(R.id.textBackup).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isPro()) {
                            d.findViewById(R.id.proButton).performClick();
                        } else {
                            // With NONE backupLists would have no username to send, so the request
                            // is refused with no_login.
                            if (credentialProvider == CRENDENTIAL_PROVIDER.NONE) {
                                Toast.makeText(HomeActivity.this, getString(R.string.no_login), Toast.LENGTH_LONG).show();
                            } else {
                                final Dialog nameDialog = new Dialog(HomeActivity.this);
                                nameDialog.setCanceledOnTouchOutside(true);
                                nameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                nameDialog.setContentView(R.layout.enter_backup_name);

                                nameDialog.findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        TextView nameText = ((TextView) nameDialog.findViewById(R.id.backupNameText));
                                        // An empty name only shows backup_prompt and keeps the
                                        // dialog open for another try.
                                        if (nameText.getText().length() == 0) {
                                            Toast.makeText(HomeActivity.this, R.string.backup_prompt, Toast.LENGTH_SHORT).show();
                                        } else {
                                            // backupLists builds finalJson and starts
                                            // backupRunnable itself.
                                            backupLists(nameText.getText().toString());
                                            nameDialog.dismiss();
                                        }
                                    }
                                });

                                d.dismiss();
                                nameDialog.show();
                            }
                        }
                    }
                });

                // Restore needs pro. Under NONE the toast shows but the request still starts;
                // restoreRunnable then stops at its NONE case if a cookie is stored, or has
                // loginRunnable report no_login if not.
                d.findViewById(R.id.textRestore).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isPro()) {
                            d.findViewById(R.id.proButton).performClick();
                        } else {
                            if (credentialProvider == CRENDENTIAL_PROVIDER.NONE) {
                                Toast.makeText(HomeActivity.this, getString(R.string.no_login), Toast.LENGTH_LONG).show();
                            }
                            d.dismiss();
                            new Thread(restoreRunnable).start();
                        }
                    }
                });

                // Leaving private mode needs no password. Entering it asks to create a password
                // when none is stored, or to enter the stored one otherwise; the menu closes first
                // in every case.
                d.findViewById(R.id.textSwitch).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isPro()) {
                            d.findViewById(R.id.proButton).performClick();
                        } else {
                            d.dismiss();
                            if (isPrivateMode) {
                                switchMode(v);
                            } else {
                                // compareTo("") is 0 only for the empty string, the value seeded
                                // on first run.
                                if (settings.getString(PASSWORD_KEY, "").compareTo("") == 0) {
                                    final Dialog d = new Dialog(HomeActivity.this);
                                    d.setCanceledOnTouchOutside(true);
                                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    d.setContentView(R.layout.create_password);

                                    d.findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            String passwordText = ((EditText) d.findViewById(R.id.passwordText)).getText().toString();
                                            String confirmPasswordText = ((EditText) d.findViewById(R.id.confirmPasswordText)).getText().toString();
                                            String emailText = ((EditText) d.findViewById(R.id.emailPromptText)).getText().toString();
                                            // Checks run in order: a blank password field gives
                                            // passwords_blank_message; matching passwords with an
                                            // email save both and switch; otherwise a blank email
                                            // gives no_email_message, and only then a mismatch. So
                                            // passwords "a" and "b" with no email report the
                                            // missing email, not the mismatch.
                                            if (!passwordText.contentEquals("") && !confirmPasswordText.contentEquals("")) {
                                                if (passwordText.contentEquals(confirmPasswordText) && !emailText.contentEquals("")) {
                                                    settings.edit().putString(PASSWORD_KEY, passwordText).apply();
                                                    settings.edit().putString(HomeActivity.KEY_BACKUP_EMAIL_ID, emailText).apply();
                                                    d.dismiss();
                                                    // switchMode writes its next label onto the view it
                                                    // is given, here the button tapped in this dialog.
                                                    switchMode(v);
                                                } else if (emailText.contentEquals("")) {
                                                    Toast.makeText(HomeActivity.this, getString(R.string.no_email_message), Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(HomeActivity.this, getString(R.string.password_mismatch_message), Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(HomeActivity.this, getString(R.string.passwords_blank_message), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });

                                    d.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            d.dismiss();
                                        }
                                    });
                                    d.show();
                                } else {
                                    // Dialog for an already stored password; its forgot link
                                    // starts forgotPasswordRunnable, which logs in first when
                                    // needed.
                                    final Dialog d = new Dialog(HomeActivity.this);
                                    d.setCanceledOnTouchOutside(true);
                                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    d.setContentView(R.layout.enter_password);

                                    d.findViewById(R.id.forgotPasswordText).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            new Thread(forgotPasswordRunnable).start();
                                        }
                                    });
                                    d.findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The typed text must equal the stored password
                                            // exactly; a mismatch keeps the dialog open with
                                            // incorrect_password.
                                            if (((EditText) d.findViewById(R.id.passwordText)).getText().toString().contentEquals(settings.getString(PASSWORD_KEY, ""))) {
                                                d.dismiss();
                                                switchMode(v);
                                            } else {
                                                Toast.makeText(HomeActivity.this, getString(R.string.incorrect_password), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                    d.show();
                                }
                            }
                        }
                    }
                });

                d.findViewById(R.id.textAbout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                        AboutDialog aboutDialog = new AboutDialog(HomeActivity.this);
                        aboutDialog.show();
                    }
                });

                // Pins the menu to the top right corner of the screen with no offset.
                wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
                wmlp.x = 0;   //x position
                wmlp.y = 0;   //y position
                d.getWindow().setAttributes(wmlp);
                d.show();
            }
        });
    }

    /**
     * Toggles private mode and makes every quadrant reload. If a quadrant is in full screen, all
     * four tabs and both row layouts are shown first. The view passed must be a TextView, since
     * its text is replaced with the label for the next switch.
     */
    public void switchMode(View view) {
        if (isFullScreen) {
            findViewById(R.id.blueTab).setVisibility(View.VISIBLE);
            findViewById(R.id.greenTab).setVisibility(View.VISIBLE);
            findViewById(R.id.yellowTab).setVisibility(View.VISIBLE);
            findViewById(R.id.redTab).setVisibility(View.VISIBLE);
            findViewById(R.id.bottomLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.topLayout).setVisibility(View.VISIBLE);
        }
        // Going public relabels the switch to offer private mode and hides the icon; going private
        // does the reverse.
        if (isPrivateMode) {
            ((TextView) view).setText(R.string.action_switch_private);
            findViewById(R.id.privateIcon).setVisibility(View.GONE);
            isPrivateMode = false;
            // All four tabs reload so each picks up the flag's new value.
            redTab.reloadList();
            blueTab.reloadList();
            greenTab.reloadList();
            yellowTab.reloadList();
        } else {
            ((TextView) view).setText(R.string.action_switch_public);
            findViewById(R.id.privateIcon).setVisibility(View.VISIBLE);
            isPrivateMode = true;
            redTab.reloadList();
            blueTab.reloadList();
            greenTab.reloadList();
            yellowTab.reloadList();
        }
    }

    /**
     * Shows the add dialog. rawType preselects the quadrant, alarmTime starts at now and is
     * changed in place by the time picker, and isAlarmRepeat is reset to false so a repeat from an
     * earlier dialog does not carry over. Saving appends a TaskObject to the chosen list in the
     * current mode and schedules its alarm when the switch is on.
     */
    public void addItem() {
        final Dialog d = new Dialog(this);
        d.setCanceledOnTouchOutside(true);
        isAlarmRepeat = false;
        // final so the picker and save listeners share this one Date; they mutate it instead of
        // replacing it.
        final Date alarmTime = new Date();
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.add_task_layout);
        // Only the four quadrants have a radio button; any other rawType leaves the group
        // unchecked.
        switch (rawType) {
            case RED:
                ((RadioGroup) d.findViewById(R.id.radioGroup)).check(R.id.redRadio);
                break;
            case GREEN:
                ((RadioGroup) d.findViewById(R.id.radioGroup)).check(R.id.greenRadio);
                break;
            case YELLOW:
                ((RadioGroup) d.findViewById(R.id.radioGroup)).check(R.id.yellowRadio);
                break;
            case BLUE:
                ((RadioGroup) d.findViewById(R.id.radioGroup)).check(R.id.blueRadio);
                break;
        }
        d.findViewById(R.id.taskDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        // Reads the switch and the chosen quadrant, takes a new alarm id only when the switch is
        // on, appends the task, reloads that tab and closes the dialog, then schedules the alarm.
        // With no quadrant checked, type stays null and the switch on it throws; the catch prints
        // it and the dialog stays open.
        d.findViewById(R.id.taskSave).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("applyPrefEdits")
            @Override
            public void onClick(View v) {
                try {
                    boolean alarmStatus = ((CompoundButton) d.findViewById(R.id.alarmSwitch)).isChecked();


                    // getCheckedRadioButtonId returns -1 when nothing is checked, which matches no
                    // case below.
                    int typeid = ((RadioGroup) d.findViewById(R.id.radioGroup)).getCheckedRadioButtonId();
                    int alarmID = -1;
                    BaseTabFragment.TYPE type = null;
                    TaskObject taskObject = null;
                    switch (typeid) {
                        case R.id.redRadio:
                            type = BaseTabFragment.TYPE.RED;
                            break;
                        case R.id.greenRadio:
                            type = BaseTabFragment.TYPE.GREEN;
                            break;
                        case R.id.yellowRadio:
                            type = BaseTabFragment.TYPE.YELLOW;
                            break;
                        case R.id.blueRadio:
                            type = BaseTabFragment.TYPE.BLUE;
                            break;
                    }
                    switch (type) {
                        case RED:
                            // isPrivateMode chooses the key for both the read and the write, so
                            // the task lands in the list on screen.
                            String jsonArray = settings.getString(isPrivateMode ? KEY_RED_LIST_PRIVATE : KEY_RED_LIST, "[]");
                            JSONArray taskJsonArray = new JSONArray();
                            if (!jsonArray.equalsIgnoreCase("[]")) {
                                taskJsonArray = new JSONArray(jsonArray);
                            }
                            taskObject = new TaskObject();
                            taskObject.title = ((EditText) d.findViewById(R.id.taskTitle)).getText().toString();
                            taskObject.description = ((EditText) d.findViewById(R.id.taskDetails)).getText().toString();
                            // reminderTime is saved even with the alarm off; it is then the time
                            // the dialog opened or the last time picked.
                            taskObject.reminderTime = alarmTime;

                            alarmID = -1;
                            if (alarmStatus) {
                                // Example: with the counter at 4 this task gets alarm id 5 and the
                                // counter is stored as 5; with the switch off the id stays -1 and
                                // the counter is untouched.
                                alarmID = settings.getInt(KEY_LAST_ALARM, -1) + 1;
                                settings.edit().putInt(KEY_LAST_ALARM, alarmID).apply();
                            }
                            // The repeat flag set by the time picker is stored with the task so
                            // editDetails can restore it.
                            taskObject.repeat = isAlarmRepeat;
                            taskObject.alarmID = alarmID;
                            taskJsonArray.put(taskObject.toJSON());
                            settings.edit().putString(isPrivateMode ? KEY_RED_LIST_PRIVATE : KEY_RED_LIST, taskJsonArray.toString()).apply();
                            redTab.reloadList();
                            d.dismiss();
                            break;
                        case GREEN:
                            jsonArray = settings.getString(isPrivateMode ? KEY_GREEN_LIST_PRIVATE : KEY_GREEN_LIST, "[]");
                            taskJsonArray = new JSONArray();
                            if (!jsonArray.equalsIgnoreCase("[]")) {
                                taskJsonArray = new JSONArray(jsonArray);
                            }
                            taskObject = new TaskObject();
                            taskObject.title = ((EditText) d.findViewById(R.id.taskTitle)).getText().toString();
                            taskObject.description = ((EditText) d.findViewById(R.id.taskDetails)).getText().toString();
                            taskObject.reminderTime = alarmTime;
                            alarmID = -1;
                            if (alarmStatus) {
                                alarmID = settings.getInt(KEY_LAST_ALARM, -1) + 1;
                                settings.edit().putInt(KEY_LAST_ALARM, alarmID).apply();
                            }
                            taskObject.repeat = isAlarmRepeat;
                            taskObject.alarmID = alarmID;
                            taskJsonArray.put(taskObject.toJSON());
                            settings.edit().putString(isPrivateMode ? KEY_GREEN_LIST_PRIVATE : KEY_GREEN_LIST, taskJsonArray.toString()).apply();
                            greenTab.reloadList();
                            d.dismiss();
                            break;
                        case YELLOW:
                            jsonArray = settings.getString(isPrivateMode ? KEY_YELLOW_LIST_PRIVATE : KEY_YELLOW_LIST, "[]");
                            taskJsonArray = new JSONArray();
                            if (!jsonArray.equalsIgnoreCase("[]")) {
                                taskJsonArray = new JSONArray(jsonArray);
                            }
                            taskObject = new TaskObject();
                            taskObject.title = ((EditText) d.findViewById(R.id.taskTitle)).getText().toString();
                            taskObject.description = ((EditText) d.findViewById(R.id.taskDetails)).getText().toString();
                            taskObject.reminderTime = alarmTime;
                            alarmID = -1;
                            if (alarmStatus) {
                                alarmID = settings.getInt(KEY_LAST_ALARM, -1) + 1;
                                settings.edit().putInt(KEY_LAST_ALARM, alarmID).apply();
                            }
                            taskObject.repeat = isAlarmRepeat;
                            taskObject.alarmID = alarmID;
                            taskJsonArray.put(taskObject.toJSON());
                            settings.edit().putString(isPrivateMode ? KEY_YELLOW_LIST_PRIVATE : KEY_YELLOW_LIST, taskJsonArray.toString()).apply();
                            yellowTab.reloadList();
                            d.dismiss();
                            break;
                        case BLUE:
                            jsonArray = settings.getString(isPrivateMode ? KEY_BLUE_LIST_PRIVATE : KEY_BLUE_LIST, "[]");
                            taskJsonArray = new JSONArray();
                            if (!jsonArray.equalsIgnoreCase("[]")) {
                                taskJsonArray = new JSONArray(jsonArray);
                            }
                            taskObject = new TaskObject();
                            taskObject.title = ((EditText) d.findViewById(R.id.taskTitle)).getText().toString();
                            taskObject.description = ((EditText) d.findViewById(R.id.taskDetails)).getText().toString();
                            taskObject.reminderTime = alarmTime;
                            alarmID = -1;
                            if (alarmStatus) {
                                alarmID = settings.getInt(KEY_LAST_ALARM, -1) + 1;
                                settings.edit().putInt(KEY_LAST_ALARM, alarmID).apply();
                            }
                            taskObject.repeat = isAlarmRepeat;
                            taskObject.alarmID = alarmID;
                            taskJsonArray.put(taskObject.toJSON());
                            settings.edit().putString(isPrivateMode ? KEY_BLUE_LIST_PRIVATE : KEY_BLUE_LIST, taskJsonArray.toString()).apply();
                            blueTab.reloadList();
                            d.dismiss();
                            break;
                    }
                    // The alarm is set only after the list is saved, under the same alarmID as the
                    // task, so it can later be canceled by that id.
                    if (alarmStatus) {
                        if (!isAlarmRepeat) {
                            alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            Intent intent = new Intent(HomeActivity.this, AlarmReceiver.class);
                            intent.putExtra(KEY_ALARM_TIME, alarmTime);
                            intent.putExtra(KEY_ALARM_TITLE, taskObject.title);
                            alarmIntent = PendingIntent.getBroadcast(HomeActivity.this, alarmID, intent, 0);
                            alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTime.getTime(), alarmIntent);
                        } else {
                            alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            Intent intent = new Intent(HomeActivity.this, AlarmReceiver.class);
                            intent.putExtra(KEY_ALARM_TIME, alarmTime);
                            intent.putExtra(KEY_ALARM_TITLE, taskObject.title);
                            alarmIntent = PendingIntent.getBroadcast(HomeActivity.this, alarmID, intent, 0);
                            // Weekly repeat: 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which fits
                            // in an int before being widened to the long interval.
                            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTime(), 7 * 24 * 60 * 60 * 1000, alarmIntent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ((CompoundButton) d.findViewById(R.id.alarmSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on opens the time picker at the current hour and minute;
                // turning it off clears the repeat flag and the alarm text.
                if (isChecked) {
                    final Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(System.currentTimeMillis());
                    int mHour = c.get(Calendar.HOUR_OF_DAY);
                    int mMinute = c.get(Calendar.MINUTE);
                    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute, boolean repeat, int repeatId, String date) {
                            // The picked time is applied first with seconds zeroed; the date is
                            // then set either from the picked date or from the next matching
                            // weekday.
                            alarmTime.setHours(hourOfDay);
                            alarmTime.setMinutes(minute);
                            alarmTime.setSeconds(0);

                            c.setTimeInMillis(System.currentTimeMillis());
                            if (!repeat) {
                                // The date string is read by position: characters 0–1 are the day,
                                // 3–4 the month and 6 onward the year. Date counts months from 0
                                // and years from 1900, so month "03" becomes 2 and 1900 is taken
                                // off the year.
                                alarmTime.setYear(Integer.parseInt(date.substring(6)) - 1900);
                                alarmTime.setMonth(Integer.parseInt(date.substring(3, 5)) - 1);
                                alarmTime.setDate(Integer.parseInt(date.substring(0, 2)));
                                SimpleDateFormat newFormat = new SimpleDateFormat("h:mm a  dd.MM.yyyy");
                                String finalString = newFormat.format(alarmTime);
                                ((TextView) d.findViewById(R.id.taskAlarmDescriptor)).setText(finalString);
                            } else {
                                try {
                                    // Calendar's DAY_OF_WEEK runs Sunday 1 to Saturday 7, so
                                    // Sunday moves to the end and every other day drops by one,
                                    // e.g. Wednesday 4 becomes 3.
                                    int today = c.get(Calendar.DAY_OF_WEEK);
                                    // Convert to Monday = 1 ... Sunday = 7
                                    switch (today) {
                                        case Calendar.SUNDAY:
                                            today = 7;
                                            break;
                                        case Calendar.MONDAY:
                                            today = 1;
                                            break;
                                        case Calendar.TUESDAY:
                                            today = 2;
                                            break;
                                        case Calendar.WEDNESDAY:
                                            today = 3;
                                            break;
                                        case Calendar.THURSDAY:
                                            today = 4;
                                            break;
                                        case Calendar.FRIDAY:
                                            today = 5;
                                            break;
                                        case Calendar.SATURDAY:
                                            today = 6;
                                            break;
                                    }
                                    // Maps the chosen weekday button to the same Monday 1 to
                                    // Sunday 7 numbering; no matching button leaves -1.
                                    int alarmDay = -1;
                                    switch (repeatId) {
                                        case R.id.mondayRadio:
                                            alarmDay = 1;
                                            break;
                                        case R.id.tuesdayRadio:
                                            alarmDay = 2;
                                            break;
                                        case R.id.wednesdayRadio:
                                            alarmDay = 3;
                                            break;
                                        case R.id.thursdayRadio:
                                            alarmDay = 4;
                                            break;
                                        case R.id.fridayRadio:
                                            alarmDay = 5;
                                            break;
                                        case R.id.saturdayRadio:
                                            alarmDay = 6;
                                            break;
                                        case R.id.sundayRadio:
                                            alarmDay = 7;
                                            break;
                                    }
                                    // With repeat on but no weekday chosen, alarmDay stays -1 and
                                    // neither the date nor the label changes.
                                    if (alarmDay != -1) {
                                        c.setTimeInMillis(System.currentTimeMillis());
                                        // Days ahead are alarmDay - today when later in the week,
                                        // 0 or 7 on the same day, and alarmDay + 7 - today when
                                        // earlier. Example: today Friday (5) with Tuesday chosen
                                        // (2) gives 2 + 7 - 5 = 4 days ahead; today Tuesday (2)
                                        // with Friday chosen (5) gives 3.
                                        if (alarmDay > today) {
                                            c.add(Calendar.DAY_OF_MONTH, alarmDay - today);
                                            alarmTime.setYear(c.get(Calendar.YEAR) - 1900);
                                            alarmTime.setMonth(c.get(Calendar.MONTH));
                                            alarmTime.setDate(c.get(Calendar.DAY_OF_MONTH));
                                            isAlarmRepeat = repeat;
                                        } else if (alarmDay == today) {
                                            alarmTime.setYear(c.get(Calendar.YEAR) - 1900);
                                            alarmTime.setMonth(c.get(Calendar.MONTH));
                                            alarmTime.setDate(c.get(Calendar.DAY_OF_MONTH));
                                            // alarmTime already holds the picked time on today's
                                            // date, so on the same weekday the alarm stays today
                                            // only if that time is still ahead; otherwise it moves
                                            // a week on.
                                            if (alarmTime.after(new Date(System.currentTimeMillis()))) {
                                                alarmTime.setYear(c.get(Calendar.YEAR) - 1900);
                                                alarmTime.setMonth(c.get(Calendar.MONTH));
                                                alarmTime.setDate(c.get(Calendar.DAY_OF_MONTH));
                                                isAlarmRepeat = repeat;
                                            } else {
                                                c.add(Calendar.DAY_OF_MONTH, 7);
                                                alarmTime.setYear(c.get(Calendar.YEAR) - 1900);
                                                alarmTime.setMonth(c.get(Calendar.MONTH));
                                                alarmTime.setDate(c.get(Calendar.DAY_OF_MONTH));
                                                isAlarmRepeat = repeat;
                                            }
                                        } else {
                                            // Adding 7 before subtracting keeps the offset
                                            // positive for a weekday earlier in the week.
                                            alarmDay += 7;
                                            c.add(Calendar.DAY_OF_MONTH, alarmDay - today);
                                            alarmTime.setYear(c.get(Calendar.YEAR) - 1900);
                                            alarmTime.setMonth(c.get(Calendar.MONTH));
                                            alarmTime.setDate(c.get(Calendar.DAY_OF_MONTH));
                                            isAlarmRepeat = repeat;
                                        }

                                        // "E, h:mm a" shows weekday and time only, giving a label
                                        // such as "Repeat every Tue, 9:30 AM".
                                        SimpleDateFormat newFormat = new SimpleDateFormat("E, h:mm a");
                                        String finalString = newFormat.format(alarmTime);
                                        ((TextView) d.findViewById(R.id.taskAlarmDescriptor)).setText("Repeat every " + finalString);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The picker's own cancel callback turns the switch off and restores the
                        // no-alarm text.
                        @Override
                        public void onCancel() {
                            ((CompoundButton) d.findViewById(R.id.alarmSwitch)).setChecked(false);
                            ((TextView) d.findViewById(R.id.taskAlarmDescriptor)).setText(R.string.no_alarm_text);
                        }
                    };
                    // The picker opens at the current hour and minute read just above.
                    TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(timeSetListener, mHour, mMinute, false);
                    // Dismiss and cancel both turn the switch off, restore the no-alarm text and
                    // clear isAlarmRepeat; setChecked(false) also runs this listener's off branch.
                    timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ((CompoundButton) d.findViewById(R.id.alarmSwitch)).setChecked(false);
                            ((TextView) d.findViewById(R.id.taskAlarmDescriptor)).setText(R.string.no_alarm_text);
                            isAlarmRepeat = false;
                        }
                    });
                    timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ((CompoundButton) d.findViewById(R.id.alarmSwitch)).setChecked(false);
                            ((TextView) d.findViewById(R.id.taskAlarmDescriptor)).setText(R.string.no_alarm_text);
                            isAlarmRepeat = false;
                        }
                    });
                    timePickerDialog.show(getSupportFragmentManager(), "timepicker");
                } else {
                    // alarmTime keeps any picked value, but the save handler checks the switch, so
                    // no alarm is set.
                    isAlarmRepeat = false;
                    ((TextView) d.findViewById(R.id.taskAlarmDescriptor)).setText(R.string.no_alarm_text);
                }
            }
        });

        d.show();
    }

    /**
     * Shows a task read-only. Edit opens editDetails with the same type, object and position. Done
     * moves the stored JSON entry at position from its quadrant list to the end of the done list
     * and cancels its alarm; for a done task the button only closes the dialog. position must
     * index the stored list for the current mode.
     */
    public void showDetails(final BaseTabFragment.TYPE type, final TaskObject taskObject, final int position) {
        final Dialog d = new Dialog(this);
        d.setCanceledOnTouchOutside(true);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.view_task_layout);
        ((TextView) d.findViewById(R.id.taskTitle)).setText(taskObject.title);
        ((TextView) d.findViewById(R.id.taskDetails)).setText(taskObject.description);


        // alarmID -1 is the "no alarm" marker used throughout this class.
        if (taskObject.alarmID != -1) {
            ((TextView) d.findViewById(R.id.alarmStatusText)).setText("ON");
            ((TextView) d.findViewById(R.id.taskAlarmDescriptor)).setText(new SimpleDateFormat("h:mm a  dd.MM.yyyy").format(taskObject.reminderTime));
        } else {
            ((TextView) d.findViewById(R.id.alarmStatusText)).setText("OFF");
        }

        // editDetails builds its own dialog, so this one is closed afterwards.
        d.findViewById(R.id.taskEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDetails(type, taskObject, position);
                d.dismiss();
            }
        });
        d.findViewById(R.id.taskDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type != BaseTabFragment.TYPE.DONE) {
                    JSONObject taskJsonObject = null;
                    try {
                        switch (type) {
                            case RED:
                                String jsonArray = settings.getString(isPrivateMode ? KEY_RED_LIST_PRIVATE : KEY_RED_LIST, "[]");
                                // The entry is read and removed from the stored list, not rebuilt
                                // from taskObject, so the done list receives exactly what was
                                // saved.
                                MJSONArray taskJsonArray = new MJSONArray(jsonArray);
                                taskJsonObject = (JSONObject) taskJsonArray.get(position);
                                // The array returned by remove is the one written back.
                                taskJsonArray = (MJSONArray) taskJsonArray.remove(position);
                                settings.edit().putString(isPrivateMode ? KEY_RED_LIST_PRIVATE : KEY_RED_LIST, taskJsonArray.toString()).apply();

                                // The done list starts empty when it holds only "[]"; otherwise
                                // the entry is appended after its existing items.
                                String doneJsonString = settings.getString(isPrivateMode ? KEY_DONE_LIST_PRIVATE : KEY_DONE_LIST, "[]");
                                MJSONArray doneJsonArray;
                                if (!doneJsonString.contentEquals("[]")) {
                                    doneJsonArray = new MJSONArray(doneJsonString);
                                } else {
                                    doneJsonArray = new MJSONArray();
                                }
                                doneJsonArray.put(taskJsonObject);
                                settings.edit().putString(isPrivateMode ? KEY_DONE_LIST_PRIVATE : KEY_DONE_LIST, doneJsonArray.toString()).apply();
                                redTab.reloadList();
                                break;
                            case GREEN:
                                jsonArray = settings.getString(isPrivateMode ? KEY_GREEN_LIST_PRIVATE : KEY_GREEN_LIST, "[]");
                                taskJsonArray = new MJSONArray(jsonArray);
                                taskJsonObject = (JSONObject) taskJsonArray.get(position);
                                taskJsonArray = (MJSONArray) taskJsonArray.remove(position);
                                settings.edit().putString(isPrivateMode ? KEY_GREEN_LIST_PRIVATE : KEY_GREEN_LIST, taskJsonArray.toString()).apply();

                                doneJsonString = settings.getString(isPrivateMode ? KEY_DONE_LIST_PRIVATE : KEY_DONE_LIST, "[]");
                                if (!doneJsonString.contentEquals("[]")) {
                                    doneJsonArray = new MJSONArray(doneJsonString);
                                } else {
                                    doneJsonArray = new MJSONArray();
                                }
                                doneJsonArray.put(taskJsonObject);
                                settings.edit().putString(isPrivateMode ? KEY_DONE_LIST_PRIVATE : KEY_DONE_LIST, doneJsonArray.toString()).apply();
                                greenTab.reloadList();
                                break;
                            case YELLOW:
                                jsonArray = settings.getString(isPrivateMode ? KEY_YELLOW_LIST_PRIVATE : KEY_YELLOW_LIST, "[]");
                                taskJsonArray = new MJSONArray(jsonArray);
                                taskJsonObject = (JSONObject) taskJsonArray.get(position);
                                taskJsonArray = (MJSONArray) taskJsonArray.remove(position);
                                settings.edit().putString(isPrivateMode ? KEY_YELLOW_LIST_PRIVATE : KEY_YELLOW_LIST, taskJsonArray.toString()).apply();

                                doneJsonString = settings.getString(isPrivateMode ? KEY_DONE_LIST_PRIVATE : KEY_DONE_LIST, "[]");
                                if (!doneJsonString.contentEquals("[]")) {
                                    doneJsonArray = new MJSONArray(doneJsonString);
                                } else {
                                    doneJsonArray = new MJSONArray();
                                }
                                doneJsonArray.put(taskJsonObject);
                                settings.edit().putString(isPrivateMode ? KEY_DONE_LIST_PRIVATE : KEY_DONE_LIST, doneJsonArray.toString()).apply();
                                yellowTab.reloadList();
                                break;
                            case BLUE:
                                jsonArray = settings.getString(isPrivateMode ? KEY_BLUE_LIST_PRIVATE : KEY_BLUE_LIST, "[]");
                                taskJsonArray = new MJSONArray(jsonArray);
                                taskJsonObject = (JSONObject) taskJsonArray.get(position);
                                taskJsonArray = (MJSONArray) taskJsonArray.remove(position);
                                settings.edit().putString(isPrivateMode ? KEY_BLUE_LIST_PRIVATE : KEY_BLUE_LIST, taskJsonArray.toString()).apply();

                                doneJsonString = settings.getString(isPrivateMode ? KEY_DONE_LIST_PRIVATE : KEY_DONE_LIST, "[]");
                                if (!doneJsonString.contentEquals("[]")) {
                                    doneJsonArray = new MJSONArray(doneJsonString);
                                } else {
                                    doneJsonArray = new MJSONArray();
                                }
                                doneJsonArray.put(taskJsonObject);
                                settings.edit().putString(isPrivateMode ? KEY_DONE_LIST_PRIVATE : KEY_DONE_LIST, doneJsonArray.toString()).apply();
                                blueTab.reloadList();
                                break;
                        }

                        // The PendingIntent is rebuilt with the same request code and receiver;
                        // extras do not count when matching PendingIntents, so this finds and
                        // cancels the scheduled alarm.
                        if (taskJsonObject.getInt("alarmID") != -1) {
                            int alarmID = taskJsonObject.getInt("alarmID");
                            alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            Intent intent = new Intent(HomeActivity.this, AlarmReceiver.class);
                            alarmIntent = PendingIntent.getBroadcast(HomeActivity.this, alarmID, intent, 0);
                            alarmMgr.cancel(alarmIntent);
                        }
                        d.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A task already in the done list has nowhere further to move.
                    d.dismiss();
                }
            }
        });
        d.show();
    }

    /**
     * Reuses the add layout to edit a task. Delete removes the stored entry at position and
     * cancels its alarm. Save removes the old entry and its alarm, then appends a rebuilt
     * TaskObject to the quadrant now checked, with a new alarm id when the switch is on, so an
     * edited task moves to the end of its list.
     */
    public void editDetails(final BaseTabFragment.TYPE type, final TaskObject taskObject, final int position) {
        final Dialog d = new Dialog(this);
        d.setCanceledOnTouchOutside(true);
        final Date alarmTime;
        // With an alarm on, alarmTime is taskObject.reminderTime itself, so the time picker also
        // changes the Date on the object passed in.
        if (taskObject.alarmID != -1)
            alarmTime = taskObject.reminderTime;
        else
            alarmTime = new Date(System.currentTimeMillis());
        // Starts from the task's stored repeat flag, so saving without touching the alarm keeps
        // it.
        isAlarmRepeat = taskObject.repeat;
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.add_task_layout);
        ((TextView) d.findViewById(R.id.taskTitle)).setText(taskObject.title);
        ((TextView) d.findViewById(R.id.taskDetails)).setText(taskObject.description);


        // The switch is set before its listener is attached below, so opening a task that has an
        // alarm does not pop up the time picker.
        if (taskObject.alarmID != -1) {
            ((CompoundButton) d.findViewById(R.id.alarmSwitch)).setChecked(true);
            ((TextView) d.findViewById(R.id.taskAlarmDescriptor)).setText(new SimpleDateFormat("h:mm a  dd.MM.yyyy").format(taskObject.reminderTime));
        } else {
            ((CompoundButton) d.findViewById(R.id.alarmSwitch)).setChecked(false);
        }

        // Asks for confirmation first. The edit dialog closes as soon as the confirmation opens,
        // while the confirm handler still reads from it.
        d.findViewById(R.id.taskDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog deleteDialog = new Dialog(HomeActivity.this);
                deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                deleteDialog.setContentView(R.layout.delete_layout);

                deleteDialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                    }
                });
                // Removes the stored entry at position from the list for type, reloads a tab and
                // cancels the entry's alarm if it has one.
                deleteDialog.findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            boolean alarmStatus = ((CompoundButton) d.findViewById(R.id.alarmSwitch)).isChecked();
                            JSONObject taskJsonObject = null;
                            switch (type) {
                                case RED:
                                    String jsonArray = settings.getString(isPrivateMode ? KEY_RED_LIST_PRIVATE : KEY_RED_LIST, "[]");
                                    MJSONArray taskJsonArray = new MJSONArray(jsonArray);
                                    taskJsonObject = (JSONObject) taskJsonArray.get(position);
                                    taskJsonArray = (MJSONArray) taskJsonArray.remove(position);
                                    settings.edit().putString(isPrivateMode ? KEY_RED_LIST_PRIVATE : KEY_RED_LIST, taskJsonArray.toString()).apply();
                                    redTab.reloadList();
                                    break;
                                case GREEN:
                                    jsonArray = settings.getString(isPrivateMode ? KEY_GREEN_LIST_PRIVATE : KEY_GREEN_LIST, "[]");
                                    taskJsonArray = new MJSONArray(jsonArray);
                                    taskJsonObject = (JSONObject) taskJsonArray.get(position);
                                    taskJsonArray = (MJSONArray) taskJsonArray.remove(position);
                                    settings.edit().putString(isPrivateMode ? KEY_GREEN_LIST_PRIVATE : KEY_GREEN_LIST, taskJsonArray.toString()).apply();
                                    greenTab.reloadList();
                                    break;
                                case YELLOW:
                                    jsonArray = settings.getString(isPrivateMode ? KEY_YELLOW_LIST_PRIVATE : KEY_YELLOW_LIST, "[]");
                                    taskJsonArray = new MJSONArray(jsonArray);
                                    taskJsonObject = (JSONObject) taskJsonArray.get(position);
                                    taskJsonArray = (MJSONArray) taskJsonArray.remove(position);
                                    settings.edit().putString(isPrivateMode ? KEY_YELLOW_LIST_PRIVATE : KEY_YELLOW_LIST, taskJsonArray.toString()).apply();
                                    yellowTab.reloadList();
                                    break;
                                case BLUE:
                                    jsonArray = settings.getString(isPrivateMode ? KEY_BLUE_LIST_PRIVATE : KEY_BLUE_LIST, "[]");
                                    taskJsonArray = new MJSONArray(jsonArray);
                                    taskJsonObject = (JSONObject) taskJsonArray.get(position);
                                    taskJsonArray = (MJSONArray) taskJsonArray.remove(position);
                                    settings.edit().putString(isPrivateMode ? KEY_BLUE_LIST_PRIVATE : KEY_BLUE_LIST, taskJsonArray.toString()).apply();
                                    blueTab.reloadList();
                                    break;
                                // Done tasks can be deleted from here as well, from the done list
                                // of the current mode.
                                case DONE:
                                    jsonArray = settings.getString(isPrivateMode ? KEY_DONE_LIST_PRIVATE : KEY_DONE_LIST, "[]");
                                    taskJsonArray = new MJSONArray(jsonArray);
                                    taskJsonObject = (JSONObject) taskJsonArray.get(position);
                                    taskJsonArray = (MJSONArray) taskJsonArray.remove(position);
                                    settings.edit().putString(isPrivateMode ? KEY_DONE_LIST_PRIVATE : KEY_DONE_LIST, taskJsonArray.toString()).apply();
                                    blueTab.reloadList();
                                    break;
                            }
                            // Same cancel by rebuilt PendingIntent as in showDetails.
                            if (taskJsonObject.getInt("alarmID") != -1) {
                                int alarmID = taskJsonObject.getInt("alarmID");
                                alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                Intent intent = new Intent(HomeActivity.this, AlarmReceiver.class);
                                alarmIntent = PendingIntent.getBroadcast(HomeActivity.this, alarmID, intent, 0);
                                alarmMgr.cancel(alarmIntent);
                            }
                            deleteDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                deleteDialog.show();
                d.dismiss();
            }
        });
        // Removes the old entry from the list for type, any of the five, and cancels its alarm,
        // then appends the edited task to the quadrant now checked and reloads that tab. With the
        // alarm off the task is saved with no reminderTime.
        d.findViewById(R.id.taskSave).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("applyPrefEdits")
            @Override
            public void onClick(View v) {
                try {
                    // A done task has no quadrant checked: it stays where it is until one is chosen
                    if (((RadioGroup) d.findViewById(R.id.radioGroup)).getCheckedRadioButtonId() == -1) {
                        Toast.makeText(HomeActivity.this, R.string.no_type_message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    boolean alarmStatus = ((CompoundButton) d.findViewById(R.id.alarmSwitch)).isChecked();
                    JSONObject taskJsonObject = null;
                    TaskObject taskObject = null;
                    switch (type) {
                        case RED:
                            String jsonArray = settings.getString(isPrivateMode ? KEY_RED_LIST_PRIVATE : KEY_RED_LIST, "[]");
                            MJSONArray taskJsonArray = new MJSONArray(jsonArray);
                            taskJsonObject = (JSONObject) taskJsonArray.get(position);
                            taskJsonArray = (MJSONArray) taskJsonArray.remove(position);
                            settings.edit().putString(isPrivateMode ? KEY_RED_LIST_PRIVATE : KEY_RED_LIST, taskJsonArray.toString()).apply();
                            redTab.reloadList();
                            break;
                        case GREEN:
                            jsonArray = settings.getString(isPrivateMode ? KEY_GREEN_LIST_PRIVATE : KEY_GREEN_LIST, "[]");
                            taskJsonArray = new MJSONArray(jsonArray);
                            taskJsonObject = (JSONObject) taskJsonArray.get(position);
                            taskJsonArray = (MJSONArray) taskJsonArray.remove(position);
                            settings.edit().putString(isPrivateMode ? KEY_GREEN_LIST_PRIVATE : KEY_GREEN_LIST, taskJsonArray.toString()).apply();
                            greenTab.reloadList();
                            break;
                        case YELLOW:
                            jsonArray = settings.getString(isPrivateMode ? KEY_YELLOW_LIST_PRIVATE : KEY_YELLOW_LIST, "[]");
                            taskJsonArray = new MJSONArray(jsonArray);
                            taskJsonObject = (JSONObject) taskJsonArray.get(position);
                            taskJsonArray = (MJSONArray) taskJsonArray.remove(position);
                            settings.edit().putString(isPrivateMode ? KEY_YELLOW_LIST_PRIVATE : KEY_YELLOW_LIST, taskJsonArray.toString()).apply();
                            yellowTab.reloadList();
                            break;
                        case BLUE:
                            jsonArray = settings.getString(isPrivateMode ? KEY_BLUE_LIST_PRIVATE : KEY_BLUE_LIST, "[]");
                            taskJsonArray = new MJSONArray(jsonArray);
                            taskJsonObject = (JSONObject) taskJsonArray.get(position);
                            taskJsonArray = (MJSONArray) taskJsonArray.remove(position);
                            settings.edit().putString(isPrivateMode ? KEY_BLUE_LIST_PRIVATE : KEY_BLUE_LIST, taskJsonArray.toString()).apply();
                            blueTab.reloadList();
                            break;
                        case DONE:
                            jsonArray = settings.getString(isPrivateMode ? KEY_DONE_LIST_PRIVATE : KEY_DONE_LIST, "[]");
                            taskJsonArray = new MJSONArray(jsonArray);
                            taskJsonObject = (JSONObject) taskJsonArray.get(position);
                            taskJsonArray = (MJSONArray) taskJsonArray.remove(position);
                            settings.edit().putString(isPrivateMode ? KEY_DONE_LIST_PRIVATE : KEY_DONE_LIST, taskJsonArray.toString()).apply();
                            break;
                    }
                    // The old alarm is always canceled; a new one is set below only if the switch
                    // is still on, under a new id.
                    if (taskJsonObject.getInt("alarmID") != -1) {
                        int alarmID = taskJsonObject.getInt("alarmID");
                        alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent(HomeActivity.this, AlarmReceiver.class);
                        alarmIntent = PendingIntent.getBroadcast(HomeActivity.this, alarmID, intent, 0);
                        alarmMgr.cancel(alarmIntent);
                    }

                    JSONArray newTaskJsonArray = new JSONArray();
                    BaseTabFragment.TYPE newType = null;
                    // The checked radio, not the original type, decides where the task goes, so
                    // this is how a task changes quadrant or leaves the done list.
                    int typeid = ((RadioGroup) d.findViewById(R.id.radioGroup)).getCheckedRadioButtonId();
                    switch (typeid) {
                        case R.id.redRadio:
                            newType = BaseTabFragment.TYPE.RED;
                            break;
                        case R.id.greenRadio:
                            newType = BaseTabFragment.TYPE.GREEN;
                            break;
                        case R.id.yellowRadio:
                            newType = BaseTabFragment.TYPE.YELLOW;
                            break;
                        case R.id.blueRadio:
                            newType = BaseTabFragment.TYPE.BLUE;
                            break;

                    }
                    // Stays -1 unless the switch is on, and the scheduling below then uses the id
                    // taken in the chosen case.
                    int alarmID = -1;
                    switch (newType) {
                        case RED:
                            String jsonArray = settings.getString(isPrivateMode ? KEY_RED_LIST_PRIVATE : KEY_RED_LIST, "[]");
                            if (!jsonArray.equalsIgnoreCase("[]")) {
                                newTaskJsonArray = new JSONArray(jsonArray);
                            }
                            taskObject = new TaskObject();
                            taskObject.title = ((EditText) d.findViewById(R.id.taskTitle)).getText().toString();
                            taskObject.description = ((EditText) d.findViewById(R.id.taskDetails)).getText().toString();
                            taskObject.reminderTime = null;
                            taskObject.repeat = isAlarmRepeat;
                            alarmID = -1;
                            // Example: a task with alarm id 3 saved with the switch on while the
                            // counter is 5 has id 3 canceled above, gets id 6, and the counter
                            // becomes 6.
                            if (alarmStatus) {
                                alarmID = settings.getInt(KEY_LAST_ALARM, -1) + 1;
                                settings.edit().putInt(KEY_LAST_ALARM, alarmID).apply();
                                taskObject.reminderTime = alarmTime;
                            }
                            taskObject.alarmID = alarmID;
                            newTaskJsonArray.put(taskObject.toJSON());
                            settings.edit().putString(isPrivateMode ? KEY_RED_LIST_PRIVATE : KEY_RED_LIST, newTaskJsonArray.toString()).apply();
                            redTab.reloadList();
                            d.dismiss();
                            break;
                        case GREEN:
                            jsonArray = settings.getString(isPrivateMode ? KEY_GREEN_LIST_PRIVATE : KEY_GREEN_LIST, "[]");
                            newTaskJsonArray = new JSONArray();
                            if (!jsonArray.equalsIgnoreCase("[]")) {
                                newTaskJsonArray = new JSONArray(jsonArray);
                            }
                            taskObject = new TaskObject();
                            taskObject.title = ((EditText) d.findViewById(R.id.taskTitle)).getText().toString();
                            taskObject.description = ((EditText) d.findViewById(R.id.taskDetails)).getText().toString();
                            taskObject.reminderTime = null;
                            taskObject.repeat = isAlarmRepeat;
                            alarmID = -1;
                            if (alarmStatus) {
                                alarmID = settings.getInt(KEY_LAST_ALARM, -1) + 1;
                                settings.edit().putInt(KEY_LAST_ALARM, alarmID).apply();
                                taskObject.reminderTime = alarmTime;
                            }
                            taskObject.alarmID = alarmID;
                            newTaskJsonArray.put(taskObject.toJSON());
                            settings.edit().putString(isPrivateMode ? KEY_GREEN_LIST_PRIVATE : KEY_GREEN_LIST, newTaskJsonArray.toString()).apply();
                            greenTab.reloadList();
                            d.dismiss();
                            break;
                        case YELLOW:
                            jsonArray = settings.getString(isPrivateMode ? KEY_YELLOW_LIST_PRIVATE : KEY_YELLOW_LIST, "[]");
                            newTaskJsonArray = new JSONArray();
                            if (!jsonArray.equalsIgnoreCase("[]")) {
                                newTaskJsonArray = new JSONArray(jsonArray);
                            }
                            taskObject = new TaskObject();
                            taskObject.title = ((EditText) d.findViewById(R.id.taskTitle)).getText().toString();
                            taskObject.description = ((EditText) d.findViewById(R.id.taskDetails)).getText().toString();
                            taskObject.reminderTime = null;
                            taskObject.repeat = isAlarmRepeat;
                            alarmID = -1;
                            if (alarmStatus) {
                                alarmID = settings.getInt(KEY_LAST_ALARM, -1) + 1;
                                settings.edit().putInt(KEY_LAST_ALARM, alarmID).apply();
                                taskObject.reminderTime = alarmTime;
                            }
                            taskObject.alarmID = alarmID;
                            newTaskJsonArray.put(taskObject.toJSON());
                            settings.edit().putString(isPrivateMode ? KEY_YELLOW_LIST_PRIVATE : KEY_YELLOW_LIST, newTaskJsonArray.toString()).apply();
                            yellowTab.reloadList();
                            d.dismiss();
                            break;
                        case BLUE:
                            jsonArray = settings.getString(isPrivateMode ? KEY_BLUE_LIST_PRIVATE : KEY_BLUE_LIST, "[]");
                            newTaskJsonArray = new JSONArray();
                            if (!jsonArray.equalsIgnoreCase("[]")) {
                                newTaskJsonArray = new JSONArray(jsonArray);
                            }
                            taskObject = new TaskObject();
                            taskObject.title = ((EditText) d.findViewById(R.id.taskTitle)).getText().toString();
                            taskObject.description = ((EditText) d.findViewById(R.id.taskDetails)).getText().toString();
                            taskObject.reminderTime = null;
                            taskObject.repeat = isAlarmRepeat;
                            alarmID = -1;
                            if (alarmStatus) {
                                alarmID = settings.getInt(KEY_LAST_ALARM, -1) + 1;
                                settings.edit().putInt(KEY_LAST_ALARM, alarmID).apply();
                                taskObject.reminderTime = alarmTime;
                            }
                            taskObject.alarmID = alarmID;
                            newTaskJsonArray.put(taskObject.toJSON());
                            settings.edit().putString(isPrivateMode ? KEY_BLUE_LIST_PRIVATE : KEY_BLUE_LIST, newTaskJsonArray.toString()).apply();
                            blueTab.reloadList();
                            d.dismiss();
                            break;
                    }
                    // Scheduling matches addItem: a one-shot set, or setRepeating with the weekly
                    // interval when isAlarmRepeat is true.
                    if (alarmStatus) {
                        if (!isAlarmRepeat) {
                            alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            Intent intent = new Intent(HomeActivity.this, AlarmReceiver.class);
                            intent.putExtra(KEY_ALARM_TIME, alarmTime);
                            intent.putExtra(KEY_ALARM_TITLE, taskObject.title);
                            alarmIntent = PendingIntent.getBroadcast(HomeActivity.this, alarmID, intent, 0);
                            alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTime.getTime(), alarmIntent);
                        } else {
                            alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            Intent intent = new Intent(HomeActivity.this, AlarmReceiver.class);
                            intent.putExtra(KEY_ALARM_TIME, alarmTime);
                            intent.putExtra(KEY_ALARM_TITLE, taskObject.title);
                            alarmIntent = PendingIntent.getBroadcast(HomeActivity.this, alarmID, intent, 0);
                            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTime(), 7 * 24 * 60 * 60 * 1000, alarmIntent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ((CompoundButton) d.findViewById(R.id.alarmSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same picker flow as in addItem, writing into alarmTime in place; only the repeat
                // label differs.
                if (isChecked) {
                    final Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(System.currentTimeMillis());
                    int mHour = c.get(Calendar.HOUR_OF_DAY);
                    int mMinute = c.get(Calendar.MINUTE);
                    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute, boolean repeat, int repeatId, String date) {
                            alarmTime.setHours(hourOfDay);
                            alarmTime.setMinutes(minute);
                            alarmTime.setSeconds(0);

                            c.setTimeInMillis(System.currentTimeMillis());
                            if (!repeat) {
                                alarmTime.setYear(Integer.parseInt(date.substring(6)) - 1900);
                                alarmTime.setMonth(Integer.parseInt(date.substring(3, 5)) - 1);
                                alarmTime.setDate(Integer.parseInt(date.substring(0, 2)));
                                SimpleDateFormat newFormat = new SimpleDateFormat("h:mm a  dd.MM.yyyy");
                                String finalString = newFormat.format(alarmTime);
                                ((TextView) d.findViewById(R.id.taskAlarmDescriptor)).setText(finalString);
                            } else {
                                try {
                                    // Same renumbering and days-ahead rule as addItem, e.g. today
                                    // Sunday (7) with Monday chosen (1) gives 1 + 7 - 7 = 1 day
                                    // ahead.
                                    int today = c.get(Calendar.DAY_OF_WEEK);
                                    // Convert to Monday = 1 ... Sunday = 7
                                    switch (today) {
                                        case Calendar.SUNDAY:
                                            today = 7;
                                            break;
                                        case Calendar.MONDAY:
                                            today = 1;
                                            break;
                                        case Calendar.TUESDAY:
                                            today = 2;
                                            break;
                                        case Calendar.WEDNESDAY:
                                            today = 3;
                                            break;
                                        case Calendar.THURSDAY:
                                            today = 4;
                                            break;
                                        case Calendar.FRIDAY:
                                            today = 5;
                                            break;
                                        case Calendar.SATURDAY:
                                            today = 6;
                                            break;
                                    }
                                    int alarmDay = -1;
                                    switch (repeatId) {
                                        case R.id.mondayRadio:
                                            alarmDay = 1;
                                            break;
                                        case R.id.tuesdayRadio:
                                            alarmDay = 2;
                                            break;
                                        case R.id.wednesdayRadio:
                                            alarmDay = 3;
                                            break;
                                        case R.id.thursdayRadio:
                                            alarmDay = 4;
                                            break;
                                        case R.id.fridayRadio:
                                            alarmDay = 5;
                                            break;
                                        case R.id.saturdayRadio:
                                            alarmDay = 6;
                                            break;
                                        case R.id.sundayRadio:
                                            alarmDay = 7;
                                            break;
                                    }
                                    Log.d("RepeatAlarm Setter", "Alarm Day:" + alarmDay);
                                    Log.d("RepeatAlarm Setter", "Today:" + today);
                                    if (alarmDay != -1) {
                                        c.setTimeInMillis(System.currentTimeMillis());
                                        if (alarmDay > today) {
                                            c.add(Calendar.DAY_OF_MONTH, alarmDay - today);
                                            Log.d("RepeatAlarm Setter", "Year:" + c.get(Calendar.YEAR));
                                            alarmTime.setYear(c.get(Calendar.YEAR) - 1900);
                                            alarmTime.setMonth(c.get(Calendar.MONTH));
                                            alarmTime.setDate(c.get(Calendar.DAY_OF_MONTH));
                                            isAlarmRepeat = repeat;
                                        } else if (alarmDay == today) {
                                            alarmTime.setYear(c.get(Calendar.YEAR) - 1900);
                                            alarmTime.setMonth(c.get(Calendar.MONTH));
                                            alarmTime.setDate(c.get(Calendar.DAY_OF_MONTH));
                                            if (alarmTime.after(new Date(System.currentTimeMillis()))) {
                                                Log.d("RepeatAlarm Setter", "Year:" + c.get(Calendar.YEAR));
                                                alarmTime.setYear(c.get(Calendar.YEAR) - 1900);
                                                alarmTime.setMonth(c.get(Calendar.MONTH));
                                                alarmTime.setDate(c.get(Calendar.DAY_OF_MONTH));
                                                isAlarmRepeat = repeat;
                                            } else {
                                                c.add(Calendar.DAY_OF_MONTH, 7);
                                                Log.d("RepeatAlarm Same", "Year:" + c.get(Calendar.YEAR));
                                                alarmTime.setYear(c.get(Calendar.YEAR) - 1900);
                                                alarmTime.setMonth(c.get(Calendar.MONTH));
                                                alarmTime.setDate(c.get(Calendar.DAY_OF_MONTH));
                                                isAlarmRepeat = repeat;
                                            }
                                        } else {
                                            alarmDay += 7;
                                            c.add(Calendar.DAY_OF_MONTH, alarmDay - today);
                                            Log.d("RepeatAlarm Different", "Year:" + c.get(Calendar.YEAR));
                                            alarmTime.setYear(c.get(Calendar.YEAR) - 1900);
                                            alarmTime.setMonth(c.get(Calendar.MONTH));
                                            alarmTime.setDate(c.get(Calendar.DAY_OF_MONTH));
                                            isAlarmRepeat = repeat;
                                        }

                                        // Unlike addItem, the repeat label also shows the date of
                                        // the first alarm.
                                        SimpleDateFormat newFormat = new SimpleDateFormat("E, h:mm a dd.MM.yyyy");
                                        String finalString = newFormat.format(alarmTime);
                                        ((TextView) d.findViewById(R.id.taskAlarmDescriptor)).setText("Repeat every " + finalString);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onCancel() {
                            ((CompoundButton) d.findViewById(R.id.alarmSwitch)).setChecked(false);
                            ((TextView) d.findViewById(R.id.taskAlarmDescriptor)).setText(R.string.no_alarm_text);
                        }
                    };
                    TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(timeSetListener, mHour, mMinute, false);
                    timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ((CompoundButton) d.findViewById(R.id.alarmSwitch)).setChecked(false);
                            ((TextView) d.findViewById(R.id.taskAlarmDescriptor)).setText(R.string.no_alarm_text);
                            isAlarmRepeat = false;
                        }
                    });
                    timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ((CompoundButton) d.findViewById(R.id.alarmSwitch)).setChecked(false);
                            ((TextView) d.findViewById(R.id.taskAlarmDescriptor)).setText(R.string.no_alarm_text);
                            isAlarmRepeat = false;
                        }
                    });
                    timePickerDialog.show(getSupportFragmentManager(), "timepicker");
                } else {
                    ((TextView) d.findViewById(R.id.taskAlarmDescriptor)).setText(R.string.no_alarm_text);
                    isAlarmRepeat = false;
                }

            }
        });

        // The radio is checked from type after show; DONE matches no case and leaves the group
        // empty.
        d.show();
        switch (type) {
            case RED:
                ((RadioGroup) d.findViewById(R.id.radioGroup)).check(R.id.redRadio);
                break;
            case GREEN:
                ((RadioGroup) d.findViewById(R.id.radioGroup)).check(R.id.greenRadio);
                break;
            case YELLOW:
                ((RadioGroup) d.findViewById(R.id.radioGroup)).check(R.id.yellowRadio);
                break;
            case BLUE:
                ((RadioGroup) d.findViewById(R.id.radioGroup)).check(R.id.blueRadio);
                break;
        }
    }

    /**
     * Toggles full screen for one quadrant. Entering hides the other three tabs and one row
     * layout: red and yellow hide bottomLayout, green and blue hide topLayout. Leaving shows those
     * same views again, so it must be called with the type used to enter, or a different set is
     * shown.
     */
    public void fullScreen(BaseTabFragment.TYPE type) {
        if (!isFullScreen) {
            switch (type) {
                case RED:
                    findViewById(R.id.blueTab).setVisibility(View.GONE);
                    findViewById(R.id.greenTab).setVisibility(View.GONE);
                    findViewById(R.id.yellowTab).setVisibility(View.GONE);
                    findViewById(R.id.bottomLayout).setVisibility(View.GONE);
                    break;
                case GREEN:
                    findViewById(R.id.blueTab).setVisibility(View.GONE);
                    findViewById(R.id.redTab).setVisibility(View.GONE);
                    findViewById(R.id.yellowTab).setVisibility(View.GONE);
                    findViewById(R.id.topLayout).setVisibility(View.GONE);
                    break;
                case YELLOW:
                    findViewById(R.id.blueTab).setVisibility(View.GONE);
                    findViewById(R.id.greenTab).setVisibility(View.GONE);
                    findViewById(R.id.redTab).setVisibility(View.GONE);
                    findViewById(R.id.bottomLayout).setVisibility(View.GONE);
                    break;
                case BLUE:
                    findViewById(R.id.redTab).setVisibility(View.GONE);
                    findViewById(R.id.greenTab).setVisibility(View.GONE);
                    findViewById(R.id.yellowTab).setVisibility(View.GONE);
                    findViewById(R.id.topLayout).setVisibility(View.GONE);
                    break;
            }
            // Set only after the views change; switchMode reads it to show everything again when
            // private mode toggles.
            isFullScreen = true;
        } else {
            switch (type) {
                case RED:
                    findViewById(R.id.blueTab).setVisibility(View.VISIBLE);
                    findViewById(R.id.greenTab).setVisibility(View.VISIBLE);
                    findViewById(R.id.yellowTab).setVisibility(View.VISIBLE);
                    findViewById(R.id.bottomLayout).setVisibility(View.VISIBLE);
                    break;
                case GREEN:
                    findViewById(R.id.blueTab).setVisibility(View.VISIBLE);
                    findViewById(R.id.redTab).setVisibility(View.VISIBLE);
                    findViewById(R.id.yellowTab).setVisibility(View.VISIBLE);
                    findViewById(R.id.topLayout).setVisibility(View.VISIBLE);
                    break;
                case YELLOW:
                    findViewById(R.id.blueTab).setVisibility(View.VISIBLE);
                    findViewById(R.id.greenTab).setVisibility(View.VISIBLE);
                    findViewById(R.id.redTab).setVisibility(View.VISIBLE);
                    findViewById(R.id.bottomLayout).setVisibility(View.VISIBLE);
                    break;
                case BLUE:
                    findViewById(R.id.redTab).setVisibility(View.VISIBLE);
                    findViewById(R.id.greenTab).setVisibility(View.VISIBLE);
                    findViewById(R.id.yellowTab).setVisibility(View.VISIBLE);
                    findViewById(R.id.topLayout).setVisibility(View.VISIBLE);
                    break;
            }
            isFullScreen = false;
        }
    }

    /**
     * Built by backupLists and read by backupRunnable, possibly on a later run after a login; each
     * backupLists call replaces it.
     */
    private JSONObject finalJson;

    /**
     * Builds the upload as {"root": {version, username, identifier, syncDate, data}} and starts
     * backupRunnable. data maps each of the ten list keys, public and private, to its stored JSON
     * array string, so lists travel as strings inside the JSON, not as nested arrays. syncDate is
     * today's date as dd-MM-yyyy.
     */
    public void backupLists(String identifier) {

        JSONObject sendJson = new JSONObject();
        finalJson = new JSONObject();
        try {
            // The version here is always the literal "1", while restoreRunnable sends the stored
            // KEY_VERSION.
            sendJson.put("version", "1");
            // NONE adds no username; the menu's backup item refuses NONE before calling this.
            switch (credentialProvider) {
                case FACEBOOK:
                    sendJson.put("username", AccessToken.getCurrentAccessToken().getUserId());
                    break;
                case GOOGLE_PLUS:
                    sendJson.put("username", Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).getId());
                    break;
                case CUSTOM:
                    sendJson.put("username", settings.getString(KEY_EMAIL_ID, ""));
                    break;
            }

            sendJson.put("identifier", identifier);
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
            sendJson.put("syncDate", formatter.format(new Date(System.currentTimeMillis())));
            JSONObject dataJsonArray = new JSONObject();
            dataJsonArray.put(KEY_RED_LIST, settings.getString(KEY_RED_LIST, "[]"));
            dataJsonArray.put(KEY_YELLOW_LIST, settings.getString(KEY_YELLOW_LIST, "[]"));
            dataJsonArray.put(KEY_GREEN_LIST, settings.getString(KEY_GREEN_LIST, "[]"));
            dataJsonArray.put(KEY_BLUE_LIST, settings.getString(KEY_BLUE_LIST, "[]"));
            dataJsonArray.put(KEY_DONE_LIST, settings.getString(KEY_DONE_LIST, "[]"));

            dataJsonArray.put(KEY_RED_LIST_PRIVATE, settings.getString(KEY_RED_LIST_PRIVATE, "[]"));
            dataJsonArray.put(KEY_YELLOW_LIST_PRIVATE, settings.getString(KEY_YELLOW_LIST_PRIVATE, "[]"));
            dataJsonArray.put(KEY_GREEN_LIST_PRIVATE, settings.getString(KEY_GREEN_LIST_PRIVATE, "[]"));
            dataJsonArray.put(KEY_BLUE_LIST_PRIVATE, settings.getString(KEY_BLUE_LIST_PRIVATE, "[]"));
            dataJsonArray.put(KEY_DONE_LIST_PRIVATE, settings.getString(KEY_DONE_LIST_PRIVATE, "[]"));

            sendJson.put("data", dataJsonArray);

            finalJson.put("root", sendJson);
            // The thread starts before the log line, so the upload may already be underway when
            // the JSON is logged.
            new Thread(backupRunnable).start();
            Log.v("Upload Json", finalJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*Interstitial Ad*/
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }


    /**
     * Reapplies the private icon from the static flag, so it matches isPrivateMode when the
     * activity returns to the front or is recreated.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isPrivateMode) {
            findViewById(R.id.privateIcon).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.privateIcon).setVisibility(View.GONE);
        }
    }
}
