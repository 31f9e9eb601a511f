package ru.alrelia.player;

import android.view.View;

import org.junit.Test;

import java.util.Collections;

import ru.alrelia.R;
import ru.alrelia.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 14: the star adds a favourite, and removes it, on the server and in the favourites list. */
public class FavouritesTest extends PlayerTestBase {

    @Test
    public void starAddsAndRemovesAFavourite() {
        register("Ann", "", EMAIL);
        play("My Wave");
        popup().findViewById(R.id.create_stream_by_performer_container).performClick();
        host.idle();
        click(R.id.to_favourites);
        assertEquals(R.mipmap.star_2, icon(R.id.to_favourites));
        assertNotNull(dialogView(R.id.favorites_poster));
        host.until(() -> host.backend.getFavourites(EMAIL).equals(Collections.singletonList("3:1")));

        // The next start loads the favourites with the profile: the list shows it and a tap plays it.
        host.restart();
        until(MainActivity.class);
        play("Granite Echo");
        assertEquals("Granite Echo", text(R.id.author_name));
        assertEquals(R.mipmap.star_2, icon(R.id.to_favourites));
        // Only a station of type 0 has the genre filter.
        assertEquals(View.GONE, host.top().findViewById(R.id.filter_settings).getVisibility());
        click(R.id.to_favourites);
        assertEquals(R.mipmap.star_1, icon(R.id.to_favourites));
        host.until(() -> host.backend.getFavourites(EMAIL).isEmpty());
        host.until(() -> row("Granite Echo") == null);
    }
}
