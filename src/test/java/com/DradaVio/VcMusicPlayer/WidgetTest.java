/*
 * Robolectric tests of the two widgets that play music outside the app's own screen: the floating
 * player shown through the window manager, and the home-screen widget driven by WidgetProvider.
 * Both start the same way, through playing(): a Host on the sample library, ArtTest's returning
 * user, and "Noon" played from Library > Tracks. Each test then acts only through the widget's own
 * views and checks the widget and the main player against each other. text() and icon() read a
 * view's text and the resource id its drawable was loaded from, and are also used by the other
 * test classes.
 */
package com.DradaVio.VcMusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.DradaVio.VcMusicPlayer.FloatingWidget.FloatingWidgetSelection;
import com.DradaVio.VcMusicPlayer.FloatingWidget.FloatingWidgetService;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The h1000dp qualifier makes the screen 1000 dp high. ShareTest's SandboxDrawableInflater is
 * installed as a shadow for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp", shadows = ShareTest.SandboxDrawableInflater.class)
public class WidgetTest {
    /**
     * Each test gets new folders for its music and its images.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The app with the sample library, playing the track tapped in Library > Tracks. */
    static Scrolltabs playing(Host host, String name) throws Exception {
        // The returning user's app is already set up, so no intro screens stand between the start
        // and the library.
        Scrolltabs main = ArtTest.returningUser(host);
        host.playFromLibrary(main, "Tracks", name);
        return main;
    }

    /**
     * The id must name a TextView under root: another view type throws ClassCastException, and a
     * missing one gives a NullPointerException.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric's shadow drawable records the resource it was made from, so icons are compared
     * by id, as in R.drawable.play26 against R.drawable.play1, not by pixels.
     */
    static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theFloatingPlayerShowsTheTrackAndDrivesPlayback() throws Exception {
        Host host = new Host(Host.sampleMusic(tmp.newFolder("music")), tmp.newFolder("images"));
        Scrolltabs main = playing(host, "Noon");
        // ShareTest.option follows the "Floating Widget" entry and returns the activity that this
        // starts.
        FragmentActivity chooser = (FragmentActivity) ShareTest.option(host, main, "Floating Widget");
        assertTrue(chooser instanceof FloatingWidgetSelection);
        // the chooser's second page: the player with the queue
        ((ViewPager) chooser.findViewById(R.id.pager)).setCurrentItem(1);
        // The settle lets the pager create the fragment for page 1 before it is looked up by tag.
        host.settle();
        // "android:switcher:<pager id>:<position>" is the tag that FragmentPagerAdapter gives the
        // fragments it adds, so this finds the fragment on page 1.
        chooser.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView()
                .findViewById(R.id.floating_start).performClick();
        host.settle();

        WindowManager windows = (WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow window manager keeps the views in the order they were added, so the floating
        // widget, added last, is at the end.
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        View widget = shown.get(shown.size() - 1);
        // The view is measured within 1000 by 1000 and laid out at its measured size, so its queue
        // list has rows that Host.find and host.tap can reach.
        widget.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
        assertEquals("Noon", text(widget, R.id.floating_track));
        assertEquals("The Examples", text(widget, R.id.floating_artist));
        // the queue's rows are light on the widget's dark background
        int row = ((TextView) Host.find(widget.findViewById(R.id.floating_queue), "Sunrise")).getCurrentTextColor();
        // Color.luminance runs from 0 for black to 1 for white. A margin of 0.5 passes, for
        // example, white rows (1.0) on black (0.0), and fails grey rows on a grey background.
        assertTrue(Color.luminance(row) - Color.luminance(((ColorDrawable) widget.getBackground()).getColor()) > 0.5f);
        host.tap(widget.findViewById(R.id.floating_queue), "Sunrise");
        host.advance(500);
        assertEquals("Sunrise", text(widget, R.id.floating_track));
        // A tap in the widget's queue changes the track in the app's own player as well, so the
        // widget and the app share one playback.
        assertEquals("Sunrise", text(main.findViewById(R.id.pager), R.id.playertrackname));
        // past the last track: a toast, and the track stays
        widget.findViewById(R.id.floating_next).performClick();
        host.advance(500);
        assertEquals("Last Track", ShadowToast.getTextOfLatestToast());
        // From Sunrise, previous goes back to Noon, which comes just before it in the queue.
        widget.findViewById(R.id.floating_previous).performClick();
        host.advance(500);
        assertEquals("Noon", text(widget, R.id.floating_track));
        // play26 is the pause icon, shown while playing; a tap pauses
        assertEquals(R.drawable.play26, icon(widget, R.id.floating_play));
        widget.findViewById(R.id.floating_play).performClick();
        host.settle();
        assertEquals(R.drawable.play1, icon(widget, R.id.floating_play));

        widget.findViewById(R.id.floating_close).performClick();
        host.settle();
        // The close button stops FloatingWidgetService, and the widget's view leaves the window
        // manager.
        assertEquals(null, host.service(FloatingWidgetService.class));
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().contains(widget));
    }

    @Test
    public void theHomeScreenWidgetFollowsTheTrackAndItsButtonsDrivePlayback() throws Exception {
        Host host = new Host(Host.sampleMusic(tmp.newFolder("music")), tmp.newFolder("images"));
        Scrolltabs main = playing(host, "Noon");
        AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
        // The shadow manager creates a widget id bound to WidgetProvider with widget_layout.
        // Nothing is drawn until the provider handles the update broadcast below.
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_layout);
        // what the system sends a provider for a widget put on the home screen
        host.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(host.app, WidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // The settle delivers the broadcast, and the provider fills in the widget's views.
        host.settle();
        // Each check reads the widget's view from the shadow again, so it sees what the provider
        // last sent.
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("Noon", text(widget, R.id.trackName));

        widget.findViewById(R.id.next).performClick();
        host.advance(500);
        String next = text(main.findViewById(R.id.pager), R.id.playertrackname);
        // Only a change is checked, not which track follows Noon. The widget must show the same
        // name as the app's player.
        assertFalse(next.equals("Noon"));
        assertEquals(next, text(shadowOf(widgets).getViewFor(id), R.id.trackName));
        // play26 is the pause icon and shows while the track plays; a tap pauses and play1 takes
        // its place.
        assertEquals(R.drawable.play26, icon(shadowOf(widgets).getViewFor(id), R.id.play));
        shadowOf(widgets).getViewFor(id).findViewById(R.id.play).performClick();
        host.settle();
        assertEquals(R.drawable.play1, icon(shadowOf(widgets).getViewFor(id), R.id.play));
    }
}
