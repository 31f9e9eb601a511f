/*
 * Drives the main screen through its own views, as a user would, and checks both what the screen
 * shows and what the backend recorded. Each test first sets up users through inherited helpers
 * such as signUp, logIn and enterAsGuest. It then moves between sections with choose, which opens
 * the drawer by the toolbar button, fires the menu item and waits for the drawer to close. Screen
 * reads go through walk over the top activity's main_container, and every wait uses host.until
 * with a condition, so assertions run only after asynchronous loads have landed.
 */
package ru.alrelia.main;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.vk.sdk.dialogs.VKShareDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.alrelia.R;
import ru.alrelia.activity.MainActivity;
import ru.alrelia.activity.SearchActivity;
import ru.alrelia.host.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10, 20, 23, 25 and 26: the main screen's drawer and sections, search, promo code, invitation. */
public class MainScreenTest extends AppTest {
    /**
     * Expected at the end of every shared text, after a blank line, and as the link Facebook's
     * feed dialog receives.
     */
    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=ru.alrelia";

    @Test
    public void drawerOpensEverySectionAndTheChosenOneIsKept() throws IOException {
        // The session from signUp lets api mark a favourite before the first login, so the
        // Favourites tab has exactly one entry to wait for.
        String session = signUp("ann@mail.test", "Ann");
        api("stream/favorite_song.api", session, "stream_type=3&stream_id=1");
        MainActivity main = logIn("ann@mail.test", "Ann");

        assertEquals(string(R.string.main_what_to_listen), title());
        ViewPager pager = (ViewPager) main.findViewById(R.id.streams_pager);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.listen_tabs);
        assertEquals(string(R.string.main_recommendations), tabs.getTabAt(0).getText().toString());
        assertEquals(string(R.string.main_favourites), tabs.getTabAt(1).getText().toString());
        // Page 1 is the Favourites tab; it loads asynchronously, hence the wait before anything is
        // read from the pager.
        host.until(() -> titles(page(pager, 1)).equals(Arrays.asList("Granite Echo")));
        // The screen has room for the first three stations.
        assertEquals(Arrays.asList("My Wave", "Rock Hours", "Pop Daylight"), titles(page(pager, 0)));
        assertTrue(main.findViewById(R.id.player_panel).findViewById(R.id.track_name) != null);

        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // The list ends on what_to_listen_item, so the loop leaves the screen back on the first
        // section; each pass checks that the toolbar title equals the drawer item's title and that
        // the item is checked.
        int[] sections = {R.id.downloaded_item, R.id.profile_item, R.id.subscription_item, R.id.promo_item,
                R.id.invite_item, R.id.about_item, R.id.advertisers_item, R.id.what_to_listen_item};
        for (int id : sections) {
            choose(id);
            assertEquals(drawer.findItem(id).getTitle().toString(), title());
            assertTrue(drawer.findItem(id).isChecked());
        }

        // Job 26: About and To advertisers, each with its toolbar and text.
        choose(R.id.about_item);
        assertEquals(string(R.string.about_project), title());
        assertTrue(shows(string(R.string.label_about_text)));
        choose(R.id.advertisers_item);
        assertEquals(string(R.string.to_advertiser), title());
        assertTrue(shows(string(R.string.label_advertisers_text)));

        // Leaving the app and coming back shows the section last chosen.
        host.back();
        // A fresh launch builds a new MainActivity, so the old main reference is stale from here
        // on and host.top() is used instead.
        host.launch();
        until(MainActivity.class);
        // The remembered section is restored asynchronously, so the title is awaited rather than
        // read at once.
        host.until(() -> string(R.string.to_advertiser).equals(title()));
        assertTrue(((NavigationView) host.top().findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.advertisers_item).isChecked());
    }

    @Test
    public void searchPlaysTheChosenResultAndCloses() {
        MainActivity main = enterAsGuest();
        // A guest has no profile: the drawer's Profile offers to register and the section stays.
        choose(R.id.profile_item);
        // A guest choosing Profile gets a dialog whose enter button is shown, while the toolbar
        // keeps the first section's title.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enter).isShown());
        assertEquals(string(R.string.main_what_to_listen), title());
        // Dismissing the dialog and idling keeps it from covering the search started next.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        host.idle();

        SearchActivity search = openSearch(main);
        ListView results = (ListView) search.findViewById(R.id.search_list);

        // A query shortened below three letters while its search runs leaves the list empty.
        type(R.id.search_edit, "granite");
        // "gr" replaces "granite" before its results arrive; with under three letters the list
        // must end up empty, not filled by the earlier query.
        type(R.id.search_edit, "gr");
        host.idle();
        assertEquals(0, results.getCount());
        chooseResult(results, "granite", "Granite Echo");
        host.until(() -> host.backend.getEvents("start").size() > 0);
        // The chosen artist result starts a stream of type 3 with id 1.
        assertEquals(3, host.backend.getEvents("start").get(0).streamType);
        assertEquals(1, host.backend.getEvents("start").get(0).streamId);
        host.until(() -> "Granite Echo".equals(text(main.findViewById(R.id.author_name))));

        // A song found plays the stream by that song, from that song.
        chooseResult((ListView) openSearch(main).findViewById(R.id.search_list), "midnight train",
                "Granite Echo - Midnight Train");
        // The earlier type-3 start stays in the event list, so the wait looks for a type-2 start,
        // the one the song result produces.
        host.until(() -> host.backend.getEvents("start").stream().anyMatch(event -> event.streamType == 2));
        assertEvent("start", 102, 2, 102);
        assertEquals("Midnight Train", text(main.findViewById(R.id.track_name)));
    }

    /**
     * Taps the toolbar's search action and waits until SearchActivity is on top.
     */
    private SearchActivity openSearch(MainActivity main) {
        main.findViewById(R.id.action_search).performClick();
        return until(SearchActivity.class);
    }

    /**
     * Assumes each shown row holds one stream_name, so a title's index in titles is also its row's
     * child index; a result scrolled out of view would not be a child and cannot be tapped.
     */
    private void chooseResult(ListView results, String query, String title) {
        type(R.id.search_edit, query);
        host.until(() -> titles(results).contains(title));
        List<String> titles = titles(results);
        results.getChildAt(titles.indexOf(title)).findViewById(R.id.content).performClick();
        until(MainActivity.class);
    }

    @Test
    public void promoCodeAnswers() throws IOException {
        signUp("olga@mail.test", "Olga");
        signUp("ivan@mail.test", "Ivan");
        signUp("ann@mail.test", "Ann");
        logIn("ann@mail.test", "Ann");
        choose(R.id.promo_item);

        // Order matters below: Ann has no subscription until Olga's code is accepted, and each
        // later answer depends on that state.
        assertEquals(string(R.string.promotext_empty), promo(""));
        assertEquals(string(R.string.promo_not_exists), promo("NOSUCH9"));
        answerComesWhileAwayThenAfterATurn(R.id.promoEdit, "NOSUCH9", R.id.promo_button, string(R.string.promo_not_exists));
        // A user's own code is refused and does not subscribe her.
        assertEquals(string(R.string.own_promocode), promo(host.backend.getPromocode("ann@mail.test")));
        assertFalse(host.backend.isSubscribed("ann@mail.test"));
        assertEquals(string(R.string.promo_success), promo(host.backend.getPromocode("olga@mail.test")));
        assertTrue(host.backend.isSubscribed("ann@mail.test"));
        // Once Ann is subscribed through a friend's code, Ivan's code with the "-VK" suffix that
        // the VK share appends answers promo_activated.
        assertEquals(string(R.string.promo_activated), promo(host.backend.getPromocode("ivan@mail.test") + "-VK"));

        choose(R.id.subscription_item);
        click(R.id.subscription_button);
        // The subscription section then reports the purchase as already made.
        assertEquals(string(R.string.already_bought), message());
    }

    @Test
    public void promoCodeOfAFriendIsRefusedToASubscriber() throws IOException {
        signUp("olga@mail.test", "Olga");
        // Paying 99 with Ann's session subscribes her before she logs in, so a friend's code is
        // then answered with subs_exists.
        api("payments/payment.api", signUp("ann@mail.test", "Ann"), "amount=99");
        logIn("ann@mail.test", "Ann");
        choose(R.id.promo_item);
        assertEquals(string(R.string.subs_exists), promo(host.backend.getPromocode("olga@mail.test")));
    }

    @Test
    public void invitationSharesThePromoCodeAndTheStoreLink() throws IOException {
        signUp("olga@mail.test", "Olga");
        logIn("olga@mail.test", "Olga");
        String code = host.backend.getPromocode("olga@mail.test");
        choose(R.id.invite_item);
        // The invite section greets the user by name followed by a comma.
        assertEquals("Olga,", text(R.id.user_name));
        click(R.id.invite_friends);
        Dialog share = ShadowDialog.getLatestDialog();

        // The Google button starts an outside intent whose text carries the code with "-GO"
        // appended, then the store link.
        share.findViewById(R.id.g_button).performClick();
        host.idle();
        assertShares(code + "-GO", lastOutside().getStringExtra(Intent.EXTRA_TEXT));

        // No app to share text with but the networks that have their own buttons: More offers none.
        int asked = host.outside.size();
        share.findViewById(R.id.more_button).performClick();
        host.idle();
        assertEquals(asked, host.outside.size());

        // Registers a plain-text ACTION_SEND handler with Robolectric's package manager, so More
        // now has exactly one app to offer.
        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "org.example.messenger";
        messenger.activityInfo.name = "org.example.messenger.Share";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);
        share.findViewById(R.id.more_button).performClick();
        host.idle();
        // More starts a chooser whose EXTRA_INTENT targets that package and carries the bare code
        // with no suffix.
        Intent chosen = lastOutside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.messenger", chosen.getPackage());
        assertShares(code, chosen.getStringExtra(Intent.EXTRA_TEXT));

        // Not logged in to VK: its login runs, and the share follows once it is done.
        share.findViewById(R.id.vk_button).performClick();
        host.idle();
        // Feeds the VK SDK the redirect its login ends on; after that the share dialog opens
        // without another tap.
        logInToSdk("https://oauth.vk.com/blank.html#access_token=5f1e2d&expires_in=0&user_id=123456");
        // The VK share dialog is a fragment of MainActivity; its text carries the code with "-VK",
        // and its link shows only the host.
        View vkShare = vkShareDialog().getDialog().getWindow().getDecorView();
        assertEquals(string(R.string.promo_text_header) + " - (" + string(R.string.promocode) + ") " + code + "-VK",
                text(vkShare.findViewById(R.id.shareText)));
        assertEquals("play.google.com", text(vkShare.findViewById(R.id.linkHost)));

        // Facebook's login only lets the next tap share; neither login makes a user on the server.
        share.findViewById(R.id.fb_button).performClick();
        host.idle();
        // signed_request is "sig." plus the JSON payload in URL-safe base64 without wrapping or
        // padding.
        String signed = "sig." + Base64.encodeToString("{\"user_id\":\"1000042\"}".getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        logInToSdk("fbconnect://success#access_token=EAAB1&expires_in=5183999&signed_request=" + signed);
        // The tap that first started Facebook's login shared nothing; this second tap does the
        // sharing.
        share.findViewById(R.id.fb_button).performClick();
        host.idle();
        // Facebook's feed dialog gets the store link (this SDK drops the title with the code).
        Bundle feed = lastOutside().getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        // The SDK passes the feed action and its params inside the protocol's METHOD_ARGS bundle.
        assertEquals("feed", feed.getString("action"));
        assertEquals(STORE_LINK, feed.getBundle("params").getString("link"));
        // After both SDK logins the backend still holds only Olga, the user made by signUp.
        assertEquals(Collections.singletonList("olga@mail.test []"), host.backend.getUsers());
    }

    // ---- the user's ways ----

    /** A new user's way in with e-mail and password, until the drawer names the user. */
    private MainActivity logIn(String email, String name) {
        enter();
        logIn(email);
        return untilUserShown(name);
    }

    /** Taps the toolbar's home button, which opens the drawer. */
    private void openDrawer() {
        Toolbar toolbar = toolbar();
        // Clicks every ImageButton in the toolbar, not only the home button, then waits for the
        // drawer to report itself open.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        DrawerLayout drawer = (DrawerLayout) host.top().findViewById(R.id.drawer_layout);
        host.until(() -> drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Chooses the drawer's item, which closes the drawer. */
    private void choose(int id) {
        openDrawer();
        ((NavigationView) host.top().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Looked up again from host.top() in case the top activity changed; waiting for it to be
        // not even partly visible makes sure the closing animation is over.
        DrawerLayout drawer = (DrawerLayout) host.top().findViewById(R.id.drawer_layout);
        host.until(() -> !drawer.isDrawerVisible(GravityCompat.START));
        // Idling lets the chosen section's views settle before callers read the title.
        host.idle();
    }

    /**
     * Types the code, taps the button and returns whatever message() reads as the app's answer.
     */
    private String promo(String code) {
        type(R.id.promoEdit, code);
        click(R.id.promo_button);
        return message();
    }

    private void assertShares(String code, String text) {
        // Expected text is header, " - (", the promo code label, ") ", the code, a blank line,
        // then STORE_LINK.
        assertEquals(string(R.string.promo_text_header) + " - (" + string(R.string.promocode) + ") " + code
                + "\n\n" + STORE_LINK, text);
    }

    // ---- what the screen shows ----

    private Toolbar toolbar() {
        // A one-element array lets the lambda store its result; when more than one toolbar is
        // visible, the last one met in walk order wins, and null comes back if none is.
        Toolbar[] found = new Toolbar[1];
        walk(host.top().findViewById(R.id.main_container), view -> {
            if (view instanceof Toolbar && view.isShown()) {
                found[0] = (Toolbar) view;
            }
        });
        return found[0];
    }

    private String title() {
        Toolbar toolbar = toolbar();
        // Null both when no toolbar is visible and when it has no title, so comparisons with
        // equals on an expected string simply fail.
        return toolbar == null || toolbar.getTitle() == null ? null : toolbar.getTitle().toString();
    }

    private boolean shows(String text) {
        boolean[] found = new boolean[1];
        // The |= keeps found true once any visible TextView matches exactly.
        walk(host.top().findViewById(R.id.main_container), view -> found[0] |= view instanceof TextView
                && view.isShown() && text.equals(((TextView) view).getText().toString()));
        return found[0];
    }

    /** The pager's page at this position: pages lie side by side, the first at the left. */
    private static View page(ViewPager pager, int position) {
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pages.add(pager.getChildAt(i));
        }
        // ViewPager children are not kept in page order, so they are sorted by left edge: children
        // at lefts 1080 and 0 give page 0 the one at 0.
        pages.sort((a, b) -> a.getLeft() - b.getLeft());
        // Null for a position past the pages created so far.
        return position < pages.size() ? pages.get(position) : null;
    }

    /** The stream names the list's rows show, in order. */
    private static List<String> titles(View list) {
        List<String> titles = new ArrayList<>();
        walk(list, view -> {
            // Collects every stream_name view in walk order, whether or not it is shown.
            if (view.getId() == R.id.stream_name) {
                titles.add(text(view));
            }
        });
        return titles;
    }

    private VKShareDialog vkShareDialog() {
        for (Fragment fragment : ((MainActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VKShareDialog) {
                return (VKShareDialog) fragment;
            }
        }
        // Failing here names the missing dialog instead of ending in a null pointer later.
        throw new AssertionError("no VK share dialog");
    }
}
