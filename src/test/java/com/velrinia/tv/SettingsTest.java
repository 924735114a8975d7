/*
 * Opens the settings activity under Robolectric against the stub servers and checks who may stay
 * on it and what its membership and playback pages do. open builds the activity with
 * PreferenceActivity's show-fragment extra so it shows one page, then returns that page's
 * fragment. click requires the preference to be enabled and calls its click listener directly, and
 * confirm presses the positive button of the newest alert dialog. The member tests log in through
 * TestSupport before opening a page; the guest test opens the activity with no login.
 */
package com.velrinia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.velrinia.tv.model.User;
import com.velrinia.tv.settings.MembershipPreferenceFragment;
import com.velrinia.tv.settings.PlaybackPreferenceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ApiStub;

/** The settings pages a member reaches from the home screen's settings card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SettingsTest {

    /**
     * Resetting the API stub before each test keeps one test's cancellation or logout from
     * reaching the next.
     */
    @Before
    public void startServer() throws Exception {
        TestSupport.startStubs();
        ApiStub.reset();
    }

    private static PreferenceFragment open(Class<? extends PreferenceFragment> page) {
        // EXTRA_SHOW_FRAGMENT names the fragment class for PreferenceActivity to show in place of
        // its header list.
        Intent intent = new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.getName());
        Activity settings = Robolectric.buildActivity(SettingsFragmentPrefActivity.class, intent).setup().get();
        // A logged-in member stays on the activity, the opposite of guestsAreSentBackFromSettings.
        assertFalse(settings.isFinishing());
        // Searches the activity's framework fragments for an instance of the requested page; if
        // none is found, an AssertionError names it.
        for (android.app.Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return (PreferenceFragment) fragment;
            }
        }
        throw new AssertionError("no " + page.getSimpleName());
    }

    private static void click(PreferenceFragment page, String key) {
        Preference preference = page.findPreference(key);
        // The key is the assertion message, so a failure names the disabled preference.
        assertTrue(key, preference.isEnabled());
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static void confirm() {
        // The latest dialog shown; if none was shown this is null and the next line throws.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void guestsAreSentBackFromSettings() {
        // No login and no extras: the activity is expected to finish already during setup.
        Activity settings = Robolectric.buildActivity(SettingsFragmentPrefActivity.class).setup().get();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aPremiumMemberCancelsTheMembership() {
        TestSupport.logIn("premium@velrinia.test", "premium-pass");
        PreferenceFragment membership = open(MembershipPreferenceFragment.class);
        // A premium member cannot upgrade, so that button starts disabled.
        assertFalse(membership.findPreference("buttonUpgrade").isEnabled());

        click(membership, "buttonMembership");
        confirm();
        // Cancelling is asynchronous, so this polls up to 10 s for the user to lose premium.
        assertTrue(TestSupport.idleUntil(() -> !User.isPremium(), 10000));
        // After cancelling, the two buttons swap: upgrade is enabled and cancel is disabled.
        assertTrue(membership.findPreference("buttonUpgrade").isEnabled());
        assertFalse(membership.findPreference("buttonMembership").isEnabled());
    }

    @Test
    public void logOutUnlinksTheDeviceAndClearsTheUser() {
        TestSupport.logIn("free@velrinia.test", "free-pass");
        PreferenceFragment membership = open(MembershipPreferenceFragment.class);
        click(membership, "buttonLoginOut");
        confirm();
        // Logging out is asynchronous; this waits up to 10 s for the app's user to become
        // anonymous.
        assertTrue(TestSupport.idleUntil(User::isAnonymous, 10000));
        // the server no longer knows this device either
        assertTrue(TestSupport.post("user").contains("\"user_id\":0"));
    }

    @Test
    public void playbackTogglesHdStreams() {
        TestSupport.logIn("free@velrinia.test", "free-pass");
        PreferenceFragment playback = open(PlaybackPreferenceFragment.class);
        // Reads the stored flag first so the test holds whichever value it starts with; mode 0 is
        // MODE_PRIVATE.
        boolean before = playback.getActivity().getSharedPreferences("VELRINIAPrefs", 0).getBoolean("enable_hd", false);
        click(playback, "buttonHD");
        // A single click must flip the stored flag.
        assertEquals(!before, playback.getActivity().getSharedPreferences("VELRINIAPrefs", 0).getBoolean("enable_hd", false));
    }
}
