/*
 * Robolectric tests of what depends on the premium subscription: the profile menu, buying through
 * the billing service, ads, social sign-ins, private mode and the about dialog. Each test prepares
 * billing and SharedPreferences before calling start, since the activity reads them as it starts.
 * buy goes through the menu, the go-Pro dialog and the purchase screen, whose result the test
 * sends back to onActivityResult. Tests that sign in call cloudServer first so the app's requests
 * reach the local server.
 */
package com.bridarix.smartreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.facebook.AccessToken;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.plus.Plus;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ProTest extends AppTest {

    @Test
    public void menuShowsTheUserAndSendsOthersThanProToGoPro() {
        // The billing service is bound but nothing is bought, so the user is not Pro.
        billing();
        settings.edit().putInt(HomeActivity.KEY_VERSION, 1).putInt(HomeActivity.KEY_CREDENTIAL_PROVIDER, HomeActivity.CRENDENTIAL_PROVIDER.CUSTOM.ordinal())
                .putString(HomeActivity.KEY_USER_NAME, "Ann").commit();
        start();

        Dialog menu = menu();
        assertEquals("Logged In", text(menu, R.id.textLogin));
        assertEquals("Ann", text(menu, R.id.textUserName));
        // A custom log-in with no saved e-mail leaves the e-mail row invisible.
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.textEmail).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.upgradeProLayout).getVisibility());
        for (int item : new int[]{R.id.textLogin, R.id.textUserName, R.id.proButton, R.id.textBackup, R.id.textRestore, R.id.textSwitch, R.id.textAbout})
            assertShowsWhole(menu.findViewById(item));
        // Each click replaces the menu with the go-Pro dialog, so the menu is reopened every time
        // round the loop.
        for (int item : new int[]{R.id.textLogin, R.id.textBackup, R.id.textRestore, R.id.textSwitch}) {
            click(menu(), item);
            assertNotNull(dialog().findViewById(R.id.acceptProButton));
        }
    }

    @Test
    public void proUsersMenuHasNoGoProRow() throws Exception {
        billing().purchase("premium.subscription");
        start();

        assertEquals(View.GONE, menu().findViewById(R.id.upgradeProLayout).getVisibility());
    }

    /** Goes Pro through the menu and the billing stand-in; the purchase screen answers OK with productId. */
    private void buy(BillingService billing, String productId) throws Exception {
        click(menu(), R.id.proButton);
        click(dialog(), R.id.acceptProButton);
        // The app asks billing for a purchase screen on a background thread, so the test waits
        // until it launches the intent sender.
        waitUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The purchase result is routed by this request code, so it must match what the app sent.
        assertEquals(1831, request.requestCode);
        // The purchase data the billing service returns for productId is what the purchase screen
        // would send back.
        Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA", billing.purchase(productId));
        // Delivered by hand, as the platform would on return from the purchase screen.
        activity.onActivityResult(request.requestCode, Activity.RESULT_OK, result);
        idle();
    }

    @Test
    public void purchaseOfPremiumMakesAProUserAndOffersLogin() throws Exception {
        BillingService billing = billing();
        start();

        buy(billing, "premium.subscription");

        assertTrue(settings.getBoolean(HomeActivity.KEY_PRO_USER, false));
        assertEquals("You are now a pro user", ShadowToast.getTextOfLatestToast());
        // Becoming Pro opens the login fragment straight away.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_login"));
    }

    @Test
    public void purchaseOfAnotherProductFails() throws Exception {
        BillingService billing = billing();
        start();

        buy(billing, "coffee");

        // A product other than premium.subscription leaves the Pro flag unset.
        assertFalse(settings.getBoolean(HomeActivity.KEY_PRO_USER, false));
        assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adsForUsersWhoAreNotPro() {
        start();
        AdView banner = (AdView) activity.findViewById(R.id.adView);
        assertTrue(banner.isLoading());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The interstitial ad sits in a private field, read by reflection.
        assertTrue(((InterstitialAd) ReflectionHelpers.getField(activity, "mInterstitialAd")).isLoading());

        settings.edit().putBoolean(HomeActivity.KEY_PRO_USER, true).commit();
        // A second start with the Pro flag saved hides the banner.
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void facebookSignInSavesTheProviderAndNameAndLogsIn() throws Exception {
        cloudServer();
        BillingService billing = billing();
        start();
        buy(billing, "premium.subscription");
        View login = activity.getSupportFragmentManager().findFragmentByTag("fragment_login").getView();

        login.findViewById(R.id.fb_login_button).performClick();
        idle();
        // With no access token the click saves no provider, so the value still reads as 0.
        assertEquals(0, settings.getInt(HomeActivity.KEY_CREDENTIAL_PROVIDER, 0));

        // Once a token is present the same button completes the sign-in.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-42", "Ann"));
        login.findViewById(R.id.fb_login_button).performClick();
        waitUntil(() -> settings.contains(HomeActivity.KEY_COOKIE));
        assertEquals(HomeActivity.CRENDENTIAL_PROVIDER.FACEBOOK.ordinal(), settings.getInt(HomeActivity.KEY_CREDENTIAL_PROVIDER, 0));
        assertEquals("Ann", settings.getString(HomeActivity.KEY_USER_NAME, ""));
        // The server records the user under the token's id.
        assertEquals("fb-42", server.users.get("fb-42"));
    }

    @Test
    public void googleSignInSavesTheProviderAndNameAndLogsIn() throws Exception {
        cloudServer();
        billing().purchase("premium.subscription");
        start();

        loginDialog().findViewById(R.id.sign_in_button).performClick();
        idle();
        // With no signed-in person nothing about the user is saved.
        assertFalse(settings.contains(HomeActivity.KEY_USER_NAME));

        // A signed-in person lets the same button sign in and reach the server.
        Plus.PeopleApi.signedIn = new Plus.Person("g-7", "Ann", "https://example.org/ann.png");
        loginDialog().findViewById(R.id.sign_in_button).performClick();
        waitUntil(() -> settings.contains(HomeActivity.KEY_COOKIE));
        assertEquals(HomeActivity.CRENDENTIAL_PROVIDER.GOOGLE_PLUS.ordinal(), settings.getInt(HomeActivity.KEY_CREDENTIAL_PROVIDER, 0));
        assertEquals("Ann", settings.getString(HomeActivity.KEY_USER_NAME, ""));
        assertTrue(server.users.containsKey("g-7"));
    }

    @Test
    public void privateModeNeedsAPasswordAndKeepsItsOwnLists() throws Exception {
        billing().purchase("premium.subscription");
        settings.edit().putInt(HomeActivity.KEY_VERSION, 1).putString(HomeActivity.KEY_RED_LIST, "[" + task("Public", -1, 0, false) + "]").commit();
        start();

        click(menu(), R.id.textSwitch);
        Dialog create = dialog();
        // The create dialog's checks run in this order: both password fields filled, then an
        // e-mail, then matching passwords.
        click(create, R.id.confirmButton);
        assertEquals("Enter the password twice", ShadowToast.getTextOfLatestToast());
        type(create, R.id.passwordText, "1234");
        type(create, R.id.confirmPasswordText, "1234");
        click(create, R.id.confirmButton);
        assertEquals("Enter an e-mail", ShadowToast.getTextOfLatestToast());
        type(create, R.id.emailPromptText, "ann@example.org");
        type(create, R.id.confirmPasswordText, "4321");
        click(create, R.id.confirmButton);
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
        type(create, R.id.confirmPasswordText, "1234");
        click(create, R.id.confirmButton);

        // The password and recovery e-mail are saved as typed.
        assertEquals("1234", settings.getString(HomeActivity.PASSWORD_KEY, ""));
        assertEquals("ann@example.org", settings.getString(HomeActivity.KEY_BACKUP_EMAIL_ID, ""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.privateIcon).getVisibility());
        // Private mode starts with its own empty lists, even though the public red list holds a
        // task.
        assertEquals(0, tabList(activity, R.id.redTab).getCount());
        addTask(activity, R.id.redTab, "Secret");
        // Tasks added in private mode are stored under the private key, not the public one.
        assertEquals(1, list(HomeActivity.KEY_RED_LIST_PRIVATE).length());
        assertEquals("Secret", row(tabList(activity, R.id.redTab), 0));

        click(menu(), R.id.textSwitch);
        // Leaving private mode asks for no password and shows the public lists again.
        assertEquals(View.GONE, activity.findViewById(R.id.privateIcon).getVisibility());
        assertEquals("Public", row(tabList(activity, R.id.redTab), 0));

        click(menu(), R.id.textSwitch);
        // Once a password is saved the switch asks for it, and a wrong one keeps public mode.
        type(dialog(), R.id.passwordText, "0000");
        click(dialog(), R.id.confirmButton);
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        assertFalse(HomeActivity.isPrivateMode);
        type(dialog(), R.id.passwordText, "1234");
        click(dialog(), R.id.confirmButton);
        assertTrue(HomeActivity.isPrivateMode);
        assertEquals("Secret", row(tabList(activity, R.id.redTab), 0));
    }

    @Test
    public void aboutShowsTheAppsNameAndVersion() {
        start();

        click(menu(), R.id.textAbout);

        assertTrue(dialog() instanceof AboutDialog);
        // setContentView puts the TextView as the first child of the window's content view.
        View content = ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0);
        // The app name and the package's versionName, joined by a space.
        assertEquals("Task reminders 1.0", ((TextView) content).getText().toString());
    }
}
