/*
 * Shows a sign-in dialog with a Facebook login button, a Google sign-in button, and custom email
 * and password forms for login and signup. newInstance stores the Facebook callback manager and
 * callback in static fields and the Google click listener on the instance, and onCreateView wires
 * every button and caches the hosting HomeActivity. Submitting a form copies its fields into the
 * instance, starts loginRunnable or registerRunnable on a new thread, and dismisses the dialog at
 * once. The runnables POST JSON to the server and report through toastHandler; a successful login
 * saves the session cookie, and a successful signup saves the credentials and then logs in.
 */
package com.bridarix.smartreminder;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.SignInButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class LoginDialogFragment extends DialogFragment {

    /**
     * Set by newInstance and attached to the Google sign-in button in onCreateView.
     */
    public View.OnClickListener onGoogleClickListener;
    private LoginButton loginButton;
    private SignInButton gplusLoginButton;
    private String emailID;
    private String userName;
    private String userPassword;
    // The runnables go on after the dialog is dismissed, when getActivity() is null
    private HomeActivity homeActivity;
    /**
     * Held statically by newInstance, so every instance shares the pair passed last; onCreateView
     * registers them on the login button and onActivityResult forwards results to the manager.
     */
    private static CallbackManager callbackManager;
    private static FacebookCallback<LoginResult> facebookCallback;

    /**
     * Bound to the looper of the thread that creates the fragment, so worker threads post toasts
     * here instead of touching the UI themselves. A bundle's "Error" entry takes precedence, and
     * "Message" is used only when there is no error.
     */
    Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String stringValue = data.getString("Error");
            if (stringValue == null)
                stringValue = data.getString("Message");
            Toast.makeText(homeActivity, stringValue, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Use this instead of the plain constructor; otherwise the Google listener stays null and the
     * static Facebook fields keep whatever was set last.
     */
    public static LoginDialogFragment newInstance(View.OnClickListener listener, CallbackManager callbackManager, FacebookCallback<LoginResult> facebookCallback) {
        LoginDialogFragment.callbackManager = callbackManager;
        LoginDialogFragment.facebookCallback = facebookCallback;
        LoginDialogFragment tempLoginDialogFragment = new LoginDialogFragment();
        tempLoginDialogFragment.onGoogleClickListener = listener;
        return tempLoginDialogFragment;
    }

    /**
     * Returns true when the mobile or the Wi-Fi network is in the CONNECTED state, checking mobile
     * first. It needs homeActivity, so it works only after onCreateView has run. On an exception
     * it also posts a no-internet toast and returns false, while a plain offline result returns
     * false without a toast.
     */
    public boolean isNetworkOnline() {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) homeActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
                    status = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("Error", homeActivity.getString(R.string.no_internet));
            message.setData(bundle);
            toastHandler.sendMessage(message);
            return false;
        }
        return status;
    }

    // Using thread/Runnable/Handler to asynchronously update the UI thread
    Runnable loginRunnable = new Runnable() {
        @Override
        public void run() {
            // When offline the runnable ends here without telling the user.
            if (isNetworkOnline()) {
                JSONObject userDetails = new JSONObject();
                try {

                    // Posts {"username": emailID, "password": userPassword} as JSON to SERVER_URL
                    // + "login"; both fields must be set by a form before the thread starts.
                    URL url = new URL(HomeActivity.SERVER_URL + "login");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestMethod("POST");
                    urlConnection.connect();

                    userDetails.put("username", emailID);
                    userDetails.put("password", userPassword);

                    OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                    out.write(userDetails.toString());
                    out.close();

                    String response = null;


                    // Blocks until the server answers, which is one reason this runs on a worker
                    // thread.
                    int HttpResult = urlConnection.getResponseCode();

                    // Any status other than 200 or 201 lands on default, which falls through to
                    // the gateway-timeout case: it shows a server-error toast, disconnects and
                    // returns without reading a body.
                    switch (HttpResult) {
                        default:
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            Message msg = new Message();
                            Bundle msgBundle = new Bundle();
                            msgBundle.putString("Error", homeActivity.getString(R.string.server_issues));
                            msg.setData(msgBundle);
                            toastHandler.sendMessage(msg);
                            urlConnection.disconnect();
                            return;

                        // Reads the whole body line by line and appends a newline after each line,
                        // so a one-line reply "{...}" becomes "{...}\n", which JSONObject still
                        // parses.
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            BufferedReader br = new BufferedReader(
                                    new InputStreamReader(urlConnection.getInputStream()));

                            StringBuilder sb = new StringBuilder();

                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            br.close();
                            response = sb.toString();

                            urlConnection.disconnect();


                    }


                    // Reached only after a 200 or 201, so response holds the body here.
                    Log.v("Login API", response);
                    JSONObject responseJSON = new JSONObject(response);
                    // The reply's "response" string picks the outcome, compared ignoring case: "no
                    // such user" or "wrong password" shows a login-error toast, "success" stores
                    // the cookie, and any other value or a missing key does nothing more.
                    if (responseJSON.has("response")) {
                        if (responseJSON.getString("response").equalsIgnoreCase("no such user") || responseJSON.getString("response").equalsIgnoreCase("wrong password")) {
                            Message errmsg = new Message();
                            Bundle errmsgBundle = new Bundle();
                            errmsgBundle.putString("Error", homeActivity.getString(R.string.login_issues));
                            errmsg.setData(errmsgBundle);
                            toastHandler.sendMessage(errmsg);
                            urlConnection.disconnect();
                        } else if (responseJSON.getString("response").equalsIgnoreCase("success")) {

                            // Keeps only the part of the Set-Cookie header before the first ';',
                            // so "sid=abc; Path=/" becomes "sid=abc", which is saved under
                            // KEY_COOKIE.
                            String cookieout = urlConnection.getHeaderField("set-cookie");
                            cookieout = cookieout.substring(0, cookieout.indexOf(';'));

                            homeActivity.getSharedPreferences(HomeActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(HomeActivity.KEY_COOKIE, cookieout).apply();

                            urlConnection.disconnect();

                        }
                    }

                } catch (Exception e) {
                    // Any failure while building, sending or parsing, a malformed body included,
                    // is shown as a server-issue toast.
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("Error", homeActivity.getString(R.string.server_issues));
                    message.setData(bundle);
                    toastHandler.sendMessage(message);
                    e.printStackTrace();

                }
            }
        }
    };


    /**
     * Follows the same request and status handling as loginRunnable, but posts to the "signup"
     * endpoint and reacts differently to the reply.
     */
    Runnable registerRunnable = new Runnable() {
        @Override
        public void run() {
            if (isNetworkOnline()) {
                JSONObject userDetails = new JSONObject();
                try {

                    URL url = new URL(HomeActivity.SERVER_URL + "signup");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");

                    urlConnection.connect();
                    userDetails.put("username", emailID);
                    userDetails.put("password", userPassword);

                    OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                    out.write(userDetails.toString());
                    out.close();


                    String response = null;


                    int HttpResult = urlConnection.getResponseCode();

                    switch (HttpResult) {
                        default:
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            Message msg = new Message();
                            Bundle msgBundle = new Bundle();
                            msgBundle.putString("Error", homeActivity.getString(R.string.server_issues));
                            msg.setData(msgBundle);
                            toastHandler.sendMessage(msg);
                            urlConnection.disconnect();
                            return;

                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            BufferedReader br = new BufferedReader(
                                    new InputStreamReader(urlConnection.getInputStream()));

                            StringBuilder sb = new StringBuilder();

                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            br.close();
                            response = sb.toString();

                            urlConnection.disconnect();


                    }


                    Log.v("Register API", response);
                    JSONObject responseJSON = new JSONObject(response);
                    if (responseJSON.has("response")) {
                        // "error in request" shows a server-issue toast, "success" and "user
                        // already exists" both count as a completed signup, and other values do
                        // nothing.
                        if (responseJSON.getString("response").equalsIgnoreCase("error in request")) {
                            Message errmsg = new Message();
                            Bundle errmsgBundle = new Bundle();
                            errmsgBundle.putString("Error", homeActivity.getString(R.string.server_issues));
                            errmsg.setData(errmsgBundle);
                            toastHandler.sendMessage(errmsg);
                            urlConnection.disconnect();
                        } else if (responseJSON.getString("response").equalsIgnoreCase("success") || responseJSON.getString("response").equalsIgnoreCase("user already exists")) {
                            urlConnection.disconnect();
                            // Marks the activity as using custom credentials and saves name,
                            // password, email and the provider as its enum ordinal, so reordering
                            // CRENDENTIAL_PROVIDER would change what stored values mean.
                            homeActivity.credentialProvider = HomeActivity.CRENDENTIAL_PROVIDER.CUSTOM;
                            SharedPreferences sharedPreferences = homeActivity.getSharedPreferences(HomeActivity.PREFS_NAME, Context.MODE_PRIVATE);
                            sharedPreferences.edit().
                                    putString(HomeActivity.KEY_USER_NAME, userName).
                                    putString(HomeActivity.KEY_USER_PASSWORD, userPassword).
                                    putString(HomeActivity.KEY_EMAIL_ID, emailID).
                                    putInt(HomeActivity.KEY_CREDENTIAL_PROVIDER, HomeActivity.CRENDENTIAL_PROVIDER.CUSTOM.ordinal()).
                                    apply();

                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("Message", homeActivity.getString(R.string.succesful_signup));
                            message.setData(bundle);
                            toastHandler.sendMessage(message);
                            // Chains a login on a new thread with the same emailID and
                            // userPassword, so the new or existing account gets a session cookie
                            // if that login succeeds.
                            new Thread(loginRunnable).start();
                        }
                    }

                } catch (Exception e) {
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("Error", homeActivity.getString(R.string.server_issues));
                    message.setData(bundle);
                    toastHandler.sendMessage(message);
                    e.printStackTrace();

                }
            }
        }
    };


    /**
     * The login button targets this fragment through setFragment, so its result arrives here and
     * must reach the callback manager for facebookCallback to fire.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity()); // Don't inflate any views though.
        // No title bar, so the view from onCreateView fills the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View customView = inflater.inflate(R.layout.layout_login, container, false);
        // The host must be a HomeActivity, or this cast throws.
        homeActivity = (HomeActivity) getActivity();

        loginButton = (LoginButton) customView.findViewById(R.id.fb_login_button);
        loginButton.setFragment(this);
        // Asks only for the public profile permission.
        loginButton.setReadPermissions("public_profile");
        loginButton.registerCallback(callbackManager, facebookCallback);

        gplusLoginButton = (SignInButton) customView.findViewById(R.id.sign_in_button);
        // The listener comes from newInstance; if it is null, the Google button has no action.
        gplusLoginButton.setOnClickListener(onGoogleClickListener);
        // The other button's height is known only once it is laid out
        gplusLoginButton.post(new Runnable() {
            @Override
            public void run() {
                loginButton.setHeight(gplusLoginButton.getHeight());
            }
        });


        // queLogin and queSignup hide the choice panel and show the login or signup form; nothing
        // here switches back.
        final RelativeLayout loginChoiceLayout = (RelativeLayout) customView.findViewById(R.id.loginChoiceLayout);
        final RelativeLayout loginLayout = (RelativeLayout) customView.findViewById(R.id.loginLayout);
        final RelativeLayout signupLayout = (RelativeLayout) customView.findViewById(R.id.signupLayout);

        View queLogin = customView.findViewById(R.id.queLogin);
        View queSignup = customView.findViewById(R.id.queSignup);

        View doSignup = customView.findViewById(R.id.signupButton);
        View doLogin = customView.findViewById(R.id.loginButton);

        View doForget = customView.findViewById(R.id.forgotPasswordText);

        queLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginChoiceLayout.setVisibility(View.GONE);
                loginLayout.setVisibility(View.VISIBLE);
            }
        });
        queSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginChoiceLayout.setVisibility(View.GONE);
                signupLayout.setVisibility(View.VISIBLE);
            }
        });

        doForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The email is taken from the login form's username field, and an empty field
                // shows a toast instead. It is passed through HomeActivity.tempEmail, which must
                // be set before the activity's forgotLoginPasswordRunnable starts.
                if (((TextView) loginLayout.findViewById(R.id.loginUsernameEditText)).getText().length() == 0)
                    Toast.makeText(getActivity(), getString(R.string.no_email_message), Toast.LENGTH_SHORT).show();
                else {
                    ((HomeActivity) getActivity()).tempEmail = ((TextView) loginLayout.findViewById(R.id.loginUsernameEditText)).getText().toString();
                    new Thread(((HomeActivity) getActivity()).forgotLoginPasswordRunnable).start();
                }

            }
        });
        // Checks email, name and password in that order and reports only the first empty one. When
        // all are filled it copies them into the fields registerRunnable reads, starts it and
        // dismisses at once; results arrive later as toasts through the cached activity.
        doSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((TextView) signupLayout.findViewById(R.id.signupEmailEditText)).getText().length() == 0)
                    Toast.makeText(getActivity(), getString(R.string.no_email_message), Toast.LENGTH_SHORT).show();
                else if (((TextView) signupLayout.findViewById(R.id.signupUsernameEditText)).getText().length() == 0)
                    Toast.makeText(getActivity(), getString(R.string.no_name_message), Toast.LENGTH_SHORT).show();
                else if (((TextView) signupLayout.findViewById(R.id.signupPasswordEditText)).getText().length() == 0)
                    Toast.makeText(getActivity(), getString(R.string.no_password_message), Toast.LENGTH_SHORT).show();
                else {
                    emailID = ((TextView) signupLayout.findViewById(R.id.signupEmailEditText)).getText().toString();
                    userName = ((TextView) signupLayout.findViewById(R.id.signupUsernameEditText)).getText().toString();
                    userPassword = ((TextView) signupLayout.findViewById(R.id.signupPasswordEditText)).getText().toString();
                    new Thread(registerRunnable).start();
                    LoginDialogFragment.this.dismiss();
                }

            }
        });

        // Checks email, then password; when both are filled it stores them for loginRunnable,
        // starts it on a new thread and dismisses without waiting for the reply.
        doLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((TextView) loginLayout.findViewById(R.id.loginUsernameEditText)).getText().length() == 0)
                    Toast.makeText(getActivity(), getString(R.string.no_email_message), Toast.LENGTH_SHORT).show();
                else if (((TextView) loginLayout.findViewById(R.id.loginPasswordEditText)).getText().length() == 0)
                    Toast.makeText(getActivity(), getString(R.string.no_password_message), Toast.LENGTH_SHORT).show();
                else {
                    emailID = ((TextView) loginLayout.findViewById(R.id.loginUsernameEditText)).getText().toString();
                    userPassword = ((TextView) loginLayout.findViewById(R.id.loginPasswordEditText)).getText().toString();
                    new Thread(loginRunnable).start();
                    LoginDialogFragment.this.dismiss();
                }

            }
        });


        return customView;
    }
}
