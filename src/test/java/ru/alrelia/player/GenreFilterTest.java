package ru.alrelia.player;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import ru.alrelia.R;
import ru.alrelia.data.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 15: the genre filter of a type 0 station is saved on the server and regenerates the stream. */
public class GenreFilterTest extends PlayerTestBase {

    @Test
    public void filterIsSavedAndTheStreamRegeneratedWithIt() {
        register("Ann", "", EMAIL);
        play("My Wave");
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.filter_settings).getVisibility());
        click(R.id.filter_settings);
        assertEquals("Rock", text(dialogView(R.id.label1)));
        assertEquals("Pop", text(dialogView(R.id.label2)));
        dialogView(R.id.label_1_container).performClick();
        ShadowDialog.getLatestDialog().cancel();
        host.until(() -> host.backend.getFilterSetting(EMAIL, 1) == 1);
        // Before, the fourth song was Lumen Avenue's (Pop); from the third on the queue is new.
        List<String> rock = Arrays.asList("Granite Echo", "The Low Tides", "Iron Meadow");
        host.until(() -> rock.contains(ahead().get(1).getPerformer()));
        for (Song song : ahead()) {
            assertTrue(song.getPerformer(), rock.contains(song.getPerformer()));
        }
    }
}
