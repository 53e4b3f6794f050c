/*
 * Hosts NewsFragment in a bare activity and checks that the sections feed becomes a tab strip and
 * that web tabs load their links. It also checks what tapping the tabs does: reloading the
 * selected one online and offline, and switching to another. The feed and page loads answer on the
 * main looper, so waitFor steps its clock with real sleeps in between until the views are ready.
 */
package com.evnotro.cadena.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evnotro.cadena.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sections feed becomes tabs; web tabs load their link; the selected tab reloads. */
@RunWith(RobolectricTestRunner.class)
public class NewsTabsTest {

    /**
     * The first tab's link, which the load and reload asserts compare against.
     */
    private static final String NEWS_LINK = "https://www.radio-station.example/noticias/";

    @Test
    public void sectionsBecomeTabsAndWebTabsLoadTheirLinks() throws Exception {
        Fragment news = new NewsFragment();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow builds the fragment's view at once, so it can be looked up on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, news).commitNow();
        ViewPager pager = news.getView().findViewById(R.id.pager);
        // Tab fragments are tagged by position, so tag 0 exists once the first page has been
        // built.
        waitFor(() -> pager.getAdapter() != null && news.getChildFragmentManager().findFragmentByTag("0") != null);

        // The feed's fourth section has a component this app does not know: it is left out.
        ViewGroup strip = (ViewGroup) ((ViewGroup) news.getView().findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals("Noticias", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Audios", ((TextView) strip.getChildAt(1)).getText().toString());
        assertEquals("Videos", ((TextView) strip.getChildAt(2)).getText().toString());

        WebView web = webViewOf(news.getChildFragmentManager().findFragmentByTag("0"));
        waitFor(() -> NEWS_LINK.equals(shadowOf(web).getLastLoadedUrl()));

        // Tapping the tab already selected reloads its link.
        web.loadUrl("https://www.radio-station.example/contacto/");
        strip.getChildAt(0).performClick();
        assertEquals(NEWS_LINK, shadowOf(web).getLastLoadedUrl());

        // Offline, a reload hides the page behind the no-network notice; online again, the next shows it.
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network reads as offline to the fragment.
        shadowOf(network).setActiveNetworkInfo(null);
        strip.getChildAt(0).performClick();
        assertEquals(View.INVISIBLE, web.getVisibility());
        shadowOf(network).setActiveNetworkInfo(online);
        strip.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, web.getVisibility());

        // Tapping another tab selects it: the audios tab embeds the programs list.
        strip.getChildAt(1).performClick();
        // The second tap selects position 1, and the tab tagged 1 then embeds its child under
        // EMBED_TAB_FRAGMENT.
        assertEquals(1, pager.getCurrentItem());
        Fragment audiosTab = news.getChildFragmentManager().findFragmentByTag("1");
        waitFor(() -> audiosTab.getChildFragmentManager().findFragmentByTag(FragmentTab.EMBED_TAB_FRAGMENT) != null);
        assertEquals("AudiosMainFragment", audiosTab.getChildFragmentManager()
                .findFragmentByTag(FragmentTab.EMBED_TAB_FRAGMENT).getClass().getSimpleName());
    }

    /**
     * Waits until the layout holds more than one child, then returns the first WebView among them,
     * failing the test if none is found.
     */
    private static WebView webViewOf(Fragment webTab) throws Exception {
        waitFor(() -> ((ViewGroup) webTab.getView().findViewById(R.id.webViewLayout)).getChildCount() > 1);
        ViewGroup layout = webTab.getView().findViewById(R.id.webViewLayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof WebView) return (WebView) layout.getChildAt(i);
        }
        throw new AssertionError("no web view");
    }

    /**
     * At most 600 steps of 10 ms looper time with a real sleep each, roughly 6 s; if the condition
     * never holds, the final assert fails.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
