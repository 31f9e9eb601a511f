/*
 * Runs the app from a cold start and checks which screens it routes through, using host.shown (the
 * activities shown since the last start) and the Backend's records. The tests cover the welcome
 * pages and their swiped backgrounds, a saved session that loads data and is checked with the
 * server, a failed load, offline entry, and crash reports sent before being handed on. Each test
 * sets up its state, such as a sign-up, a login or a stopped server, and then calls host.restart
 * or host.launch to see the route taken.
 */
package ru.alrelia.start;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import ru.alrelia.R;
import ru.alrelia.activity.EnterActivity;
import ru.alrelia.activity.LaunchActivity;
import ru.alrelia.activity.LoadActivity;
import ru.alrelia.activity.MainActivity;
import ru.alrelia.activity.NoConnectionEnterActivity;
import ru.alrelia.activity.WelcomeActivity;
import ru.alrelia.host.AppTest;
import ru.alrelia.util.ModelDelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 (start and route), 2 (welcome pages), 8 (load data), 9 (offline entry), 27 (crash report), 28 (session check). */
public class StartTest extends AppTest {
    private static final String EMAIL = "anna@mail.test";

    @Test
    public void firstRunSwipesThroughFiveWelcomePagesToEnterAndNextStartSkipsThem() {
        host.launch();
        WelcomeActivity welcome = until(WelcomeActivity.class);
        // The route is taken only once billing answered; the stand-in answers unpaid.
        assertFalse(ModelDelegate.isSubsGooglePlayBought());
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewpager);
        // The background is a stack of layers whose alphas follow the swipe.
        LayerDrawable background = (LayerDrawable) ((ImageView) welcome.findViewById(R.id.image)).getDrawable();
        ViewGroup dots = (ViewGroup) welcome.findViewById(R.id.indicator);
        int[] titles = {R.string.welcome_title_1, R.string.welcome_title_2, R.string.welcome_title_3,
                R.string.welcome_title_4, R.string.welcome_title_5};
        int[] texts = {R.string.welcome_description_1, R.string.welcome_description_2,
                R.string.welcome_description_3, R.string.welcome_description_4, R.string.welcome_description_5};
        for (int page = 0; page < 5; page++) {
            // Page p shows background layer 5 - p, fully, once the swipe has settled.
            Drawable shown = background.getDrawable(5 - page);
            host.until(() -> shown.getAlpha() == 255);
            host.idle();
            assertEquals(welcome.getString(titles[page]), text(R.id.title));
            assertEquals(welcome.getString(texts[page]), text(R.id.description));
            assertEquals(1f, dots.getChildAt(page).getAlpha(), 0f);
            // The next page's dot (wrapping to dot 0 on the last page) must be dimmer than the
            // current one.
            assertTrue(dots.getChildAt((page + 1) % 5).getAlpha() < 1f);

            pager.beginFakeDrag();
            // Dragging 40% of the width towards the next page leaves the current layer at 255 ×
            // 0.6 = 153 and the next at 255 × 0.4 = 102.
            pager.fakeDragBy(-pager.getWidth() * 0.4f);
            host.idle();
            // Mid-swipe both backgrounds are partly seen (the last page's is transparent).
            assertEquals(153, shown.getAlpha());
            assertEquals(page < 4 ? 102 : 0, background.getDrawable(4 - page).getAlpha());
            // A further 30% brings the swipe to 70% before release, so the pager moves on. The
            // next round finds the next page, and after the last page the app goes on to
            // EnterActivity.
            pager.fakeDragBy(-pager.getWidth() * 0.3f);
            pager.endFakeDrag();
        }
        until(EnterActivity.class);

        host.restart();
        until(EnterActivity.class);
        // On the second start host.shown has no WelcomeActivity, so the welcome pages were
        // skipped.
        assertEquals(Arrays.asList(LaunchActivity.class, EnterActivity.class), host.shown);
    }

    @Test
    public void savedSessionLoadsProfileAndStreamsAndIsCheckedWithTheServer() throws IOException {
        signUp(EMAIL, null);
        enter();
        logIn(EMAIL);
        // The login's own session check is awaited first, so the count after the restart starts at
        // 1.
        host.until(() -> host.backend.getSessionChecks().size() == 1);

        host.restart();
        MainActivity main = until(MainActivity.class);
        // With a saved session the route passes through LoadActivity to MainActivity, instead of
        // through EnterActivity.
        assertEquals(Arrays.asList(LaunchActivity.class, LoadActivity.class, MainActivity.class), host.shown);
        assertEquals(EMAIL, userShown());
        RecyclerView streams = (RecyclerView) main.findViewById(R.id.recyclerView);
        host.until(() -> streams.getChildCount() > 0);
        assertEquals("My Wave", text(streams.getChildAt(0).findViewById(R.id.stream_name)));
        host.until(() -> host.backend.getSessionChecks().size() == 2);
        // Both checks come from the same user, so the saved session cookie was sent after the
        // restart.
        assertEquals(Arrays.asList(EMAIL, EMAIL), host.backend.getSessionChecks());
    }

    @Test
    public void failedLoadGoesToEnter() {
        enterAsGuest();
        // With the server stopped, LoadActivity's requests fail and the app falls back to
        // EnterActivity.
        host.backend.stop();

        host.restart();
        until(EnterActivity.class);
        assertEquals(Arrays.asList(LaunchActivity.class, LoadActivity.class, EnterActivity.class), host.shown);
    }

    @Test
    public void offlineStartEntersOnDownloadedStreamsAndOnlineAgainGoesToEnter() {
        enter();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept here so that it can be put back at 430, after offline() has
        // taken it away.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        offline();

        host.restart();
        until(NoConnectionEnterActivity.class);
        click(R.id.enter_offline);
        MainActivity main = until(MainActivity.class);
        assertEquals(Arrays.asList(LaunchActivity.class, LoadActivity.class, NoConnectionEnterActivity.class,
                MainActivity.class), host.shown);
        host.idle();
        // Offline, the main screen opens titled with the downloaded streams.
        assertEquals(main.getString(R.string.downloaded), main.getTitle().toString());

        host.restart();
        until(NoConnectionEnterActivity.class);
        // With the network back, the same button leads to EnterActivity instead of the downloaded
        // streams.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(R.id.enter_offline);
        until(EnterActivity.class);
    }

    @Test
    public void workerCrashIsReportedWithTheUserIdThenHandedOn() throws Exception {
        signUp(EMAIL, null);
        host.launch();
        until(WelcomeActivity.class);
        Throwable before = crashOnWorker("before login");
        // The report has reached the server by the time the crash is handed on.
        assertEquals(1, host.backend.getErrorReports().size());

        click(R.id.skip);
        until(EnterActivity.class);
        logIn(EMAIL);
        untilUserShown(EMAIL);
        Throwable after = crashOnWorker("after login");
        assertEquals(2, host.backend.getErrorReports().size());

        List<String> reports = host.backend.getErrorReports();
        // Backend records "user " + user_id + ": " + error. The error starts with the throwable's
        // toString (its class name, then the message), and user_id is 0 while no one is logged in.
        assertTrue(reports.get(0), reports.get(0).startsWith("user 0: java.lang.IllegalStateException: before login"));
        // The first user signed up gets id 1.
        assertTrue(reports.get(1), reports.get(1).startsWith("user 1: java.lang.IllegalStateException: after login"));
        // The crashes handed on are the very instances thrown: Throwable equality is identity.
        assertEquals(Arrays.asList(before, after), host.crashes);
    }

    private static Throwable crashOnWorker(String message) throws InterruptedException {
        IllegalStateException crash = new IllegalStateException(message);
        // A plain thread, not the main looper, is used so the exception goes to the
        // uncaught-exception handler.
        Thread worker = new Thread(() -> {
            throw crash;
        });
        worker.start();
        // The dying thread runs the uncaught-exception handler before it ends, so after join the
        // report and the hand-on have both happened.
        worker.join();
        return crash;
    }
}
