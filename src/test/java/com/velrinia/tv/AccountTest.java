/*
 * Exercises the account screens under Robolectric against a local API server: choosing e-mail
 * login on the login list, submitting credentials, paying on the card screen and the premium
 * offer. Before every test the servers start and ApiStub.reset restores their state, and a
 * purchase is declined unless the test calls ApiStub.approvePurchases. Screens that a click starts
 * are not launched automatically, so a test takes the next started intent from the shadow and
 * builds that activity from it. Results are checked through User's member and premium flags, the
 * stored preferences and the alert dialogs shown.
 */
package com.velrinia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.velrinia.tv.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ApiStub;

/** Log in / sign up, and going premium with a card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class AccountTest {

    @Before
    public void startServer() throws Exception {
        TestSupport.startStubs();
        // Clears server-side logins, purchase approval and playlists, so nothing from one test
        // leaks into the next.
        ApiStub.reset();
    }

    @Test
    public void logInWithVelriniaAccountThenGoesToTheCardScreen() {
        Activity select = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ListView options = select.findViewById(R.id.lvOptions);
        // Position 0 of lvOptions on the login screen leads to the e-mail login screen.
        options.performItemClick(null, 0, 0);
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(SignUpVELRINIAActivity.class.getName(), next.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(SignUpVELRINIAActivity.class, next).setup().get();
        submit(login, "free@velrinia.test", "free-pass");

        // The login request is asynchronous, so this waits up to 10 s for the screen it starts.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000));
        assertEquals(CreditCardActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(User.isMember());
        // The name returned by the server is saved in the preferences under User.PREFS_NAME.
        assertEquals("Fran Free", login.getSharedPreferences(User.PREFS_NAME, 0).getString("name", null));
        // Logging in makes this account a member but not premium.
        assertFalse(User.isPremium());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        Activity login = Robolectric.buildActivity(SignUpVELRINIAActivity.class).setup().get();
        submit(login, "free@velrinia.test", "not-the-password");

        // A rejected password shows the server's message in a dialog and leaves the user a
        // non-member.
        assertTrue(TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wrong email or password", shadowOf(dialog).getMessage().toString());
        assertFalse(User.isMember());
    }

    @Test
    public void theCardIsDeclinedWithoutBillingAndTheUserStaysFree() {
        Activity card = loggedInCardScreen();
        fillCard(card, "Fran Free");
        ((ListView) card.findViewById(R.id.lvOptions)).performItemClick(null, 0, 0);

        assertTrue(TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        assertEquals("The payment was declined",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(User.isPremium());
        // A declined payment starts no success screen.
        assertEquals(null, shadowOf(card).getNextStartedActivity());
    }

    @Test
    public void anEmptyCardFieldIsCaughtBeforeAnythingIsSent() {
        Activity card = loggedInCardScreen();
        fillCard(card, "");
        // Purchases are approved anyway, so only the card screen's own field check can stop this
        // one.
        ApiStub.approvePurchases();
        ((ListView) card.findViewById(R.id.lvOptions)).performItemClick(null, 0, 0);
        // Waits on a condition that never becomes true, which only runs the looper for 500 ms; any
        // request would have been answered in that time.
        TestSupport.idleUntil(() -> false, 500);

        assertEquals("Invalid Name for Card",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(User.isPremium());
    }

    @Test
    public void aPaidPurchaseMakesTheUserPremiumAndShowsTheSuccessScreen() {
        Activity card = loggedInCardScreen();
        fillCard(card, "Fran Free");
        ApiStub.approvePurchases();
        ((ListView) card.findViewById(R.id.lvOptions)).performItemClick(null, 0, 0);

        assertTrue(TestSupport.idleUntil(() -> shadowOf(card).peekNextStartedActivity() != null, 10000));
        assertEquals(PurchaseSuccessActivity.class.getName(),
                shadowOf(card).getNextStartedActivity().getComponent().getClassName());
        assertTrue(User.isPremium());
    }

    @Test
    public void goPremiumSendsGuestsToLogInAndMembersToTheCard() {
        Activity guest = Robolectric.buildActivity(GoPremiumActivity.class).setup().get();
        ((ListView) guest.findViewById(R.id.lvOptions)).performItemClick(null, 0, 0);
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        // Logs in directly instead of through the screens; the member screen is built after this,
        // so it sees the membership.
        TestSupport.logIn("free@velrinia.test", "free-pass");
        Activity member = Robolectric.buildActivity(GoPremiumActivity.class).setup().get();
        ((ListView) member.findViewById(R.id.lvOptions)).performItemClick(null, 0, 0);
        assertEquals(CreditCardActivity.class.getName(), shadowOf(member).getNextStartedActivity().getComponent().getClassName());
    }

    private static void submit(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btLogin).performClick();
    }

    /** Logs the free user in as the log-in screen does, then opens the card screen it leads to. */
    private static Activity loggedInCardScreen() {
        Activity login = Robolectric.buildActivity(SignUpVELRINIAActivity.class).setup().get();
        submit(login, "free@velrinia.test", "free-pass");
        assertTrue(TestSupport.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000));
        Intent next = shadowOf(login).getNextStartedActivity();
        // Builds the card screen from the intent the login screen started, as the app would.
        Activity card = Robolectric.buildActivity(CreditCardActivity.class, next).setup().get();
        assertNotNull(card.findViewById(R.id.etCardNumber));
        return card;
    }

    /**
     * Fills every field with fixed values except the name, which the empty-field test leaves
     * blank.
     */
    private static void fillCard(Activity card, String name) {
        ((EditText) card.findViewById(R.id.etName)).setText(name);
        ((EditText) card.findViewById(R.id.etCardNumber)).setText("4111111111111111");
        ((EditText) card.findViewById(R.id.etPostal)).setText("10115");
        ((EditText) card.findViewById(R.id.etCVC)).setText("123");
        ((EditText) card.findViewById(R.id.etMonth)).setText("12");
        ((EditText) card.findViewById(R.id.etYear)).setText("30");
    }
}
