/*
 * Robolectric tests of the ad banners and of sharing to remove them. Starting from a returning
 * user's player, they close banners, answer the share question, sign in and share, then restart
 * the player and open other screens to see which banners and close buttons show. shown() judges a
 * view by its visibility, alpha and image alpha; pick() and option() drive the list dialogs;
 * checkBanner closes a screen's banner and then finishes that screen. @Config installs the
 * DrawableInflater shadow and a tall h1000dp screen for every test.
 */
package com.DradaVio.VcMusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.DradaVio.VcMusicPlayer.SocialLogin.SocialLogin;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp", shadows = ShareTest.SandboxDrawableInflater.class)
public class ShareTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A banner faded out by view alpha, or an ImageView with image alpha 0, counts as not shown
     * even while VISIBLE.
     */
    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE && view.getAlpha() > 0
                && !(view instanceof ImageView && ((ImageView) view).getImageAlpha() == 0);
    }

    static Dialog dialog() {
        // The dialog most recently shown; the helpers below assume it is a MaterialDialog.
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the item of the shown list dialog. */
    static void pick(Host host, String item) {
        ListView list = ((MaterialDialog) dialog()).getListView();
        // Every item whose text equals the requested one is clicked, each through a fresh view
        // from the adapter.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(item))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        host.settle();
    }

    /** Picks an item of the player's Options dialog and returns the screen it opens. */
    static Activity option(Host host, Scrolltabs main, String item) {
        // The help button opens the Options list dialog.
        main.findViewById(R.id.help).performClick();
        pick(host, item);
        return host.startNextActivities();
    }

    /**
     * The device's fix: appcompat's TintResources is made through a Resources constructor that
     * takes the system class loader for drawable classes; on a device that loader holds the
     * framework, here it holds the framework jar outside Robolectric's sandbox, so a framework
     * drawable named by class (a ProgressDialog's spinner) came out as a class of another loader.
     */
    @Implements(className = "android.graphics.drawable.DrawableInflater", isInAndroidSdk = false)
    public static class SandboxDrawableInflater {
        @RealObject
        Object real;

        @Implementation
        protected void __constructor__(Resources res, ClassLoader loader) {
            Shadow.invokeConstructor(real.getClass(), real, ClassParameter.from(Resources.class, res),
                    ClassParameter.from(ClassLoader.class, Drawable.class.getClassLoader()));
        }
    }

    @Test
    public void sharingOnASocialNetworkRemovesTheAds() throws Exception {
        Host host = new Host(Host.sampleMusic(tmp.newFolder("music")), tmp.newFolder("images"));
        // ArtTest.returningUser gives a player that is already past the intro.
        Scrolltabs main = ArtTest.returningUser(host);
        assertTrue(shown(main, R.id.startAppBanner));
        // The first tap on the close button asks the share question rather than closing the ad.
        main.findViewById(R.id.closeAd).performClick();
        host.settle();
        assertTrue(Host.find(dialog().getWindow().getDecorView(), "Want to remove the ads") != null);
        ((MaterialDialog) dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        SocialLogin share = (SocialLogin) host.startNextActivities();

        // Picking Facebook shows the post screen, which has the share view.
        host.tap(share.findViewById(R.id.container), "Facebook");
        assertNotNull(share.findViewById(R.id.share));
        // Up from the post screen goes back to the sign-in buttons
        shadowOf(share).clickMenuItem(android.R.id.home);
        host.settle();
        assertNull(share.findViewById(R.id.share));
        host.tap(share.findViewById(R.id.container), "Facebook");
        host.tap(share.findViewById(R.id.container), "Share");
        // Sharing finishes the screen, thanks the user and stores the flag that hides ads.
        assertTrue(share.isFinishing());
        assertEquals("Thank you for sharing this", ShadowToast.getTextOfLatestToast());
        // The default is false, so the flag must have been stored as true.
        assertTrue(host.app.getSharedPreferences("Share", 0).getBoolean("Share", false));

        // the next start of the app shows no ad, nor does any screen with a banner
        main.finish();
        host.settle();
        // A new player instance reads the stored flag at start.
        main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        assertFalse(shown(main, R.id.startAppBanner));
        assertFalse(shown(main, R.id.closeAd));
        Activity help = option(host, main, "Help");
        assertFalse(shown(help, R.id.startAppBanner4));
        assertFalse(shown(help, R.id.closeAd));
    }

    @Test
    public void eachScreenHasABannerThatItsButtonClosesAndOfflineNoButton() throws Exception {
        Host host = new Host(Host.sampleMusic(tmp.newFolder("music")), tmp.newFolder("images"));
        Scrolltabs main = ArtTest.returningUser(host);
        // first tap: the share question; Cancel closes the ad, and later taps ask no more
        main.findViewById(R.id.closeAd).performClick();
        ((MaterialDialog) dialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        host.settle();
        assertFalse(shown(main, R.id.startAppBanner));
        assertFalse(shown(main, R.id.closeAd));
        main.finish();
        host.settle();
        main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        // After the restart the banner is back, so Cancel did not save the choice.
        assertTrue(shown(main, R.id.startAppBanner));
        // Holds the current dialog so the next tap can be checked for asking again.
        Dialog question = dialog();
        main.findViewById(R.id.closeAd).performClick();
        host.settle();
        // The same dialog object means no new question was shown, yet the banner closed.
        assertTrue(question == dialog());
        assertFalse(shown(main, R.id.startAppBanner));

        host.playFromLibrary(main, "Tracks", "Moonlight");
        main.findViewById(R.id.set).performClick();
        checkBanner(host, host.startNextActivities(), R.id.startAppBanner1);
        checkBanner(host, option(host, main, "Help"), R.id.startAppBanner4);
        View art = main.findViewById(R.id.directionalViewPager);
        long now = SystemClock.uptimeMillis();
        // A down and an up at one point, 50 ms apart, form a tap on the art that opens the list
        // with Track Info.
        art.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        art.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        pick(host, "Track Info");
        checkBanner(host, host.startNextActivities(), R.id.startAppBanner2);

        // offline: the banner stays, without its close button
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app is offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity help = option(host, main, "Help");
        assertTrue(shown(help, R.id.startAppBanner4));
        assertFalse(shown(help, R.id.closeAd));
    }

    /** The screen shows its banner and close button; a tap on the button closes the banner. */
    static void checkBanner(Host host, Activity screen, int banner) {
        // The screen's class name is the failure message.
        assertTrue(screen.getClass().getSimpleName(), shown(screen, banner));
        assertTrue(shown(screen, R.id.closeAd));
        screen.findViewById(R.id.closeAd).performClick();
        assertFalse(shown(screen, banner));
        assertFalse(shown(screen, R.id.closeAd));
        // The screen is finished and settled so that the next screen is started from the player.
        screen.finish();
        host.settle();
    }
}
