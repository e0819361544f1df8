/*
 * Opens the about screen and checks that each link scrolls to its section title, that the top link
 * scrolls back to 0, and that the back link finishes the screen.
 */
package com.ZalnoRio.Socially;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ScrollView;

import org.junit.Test;

public class AboutTest extends AppTest {

    @Test
    public void linksScrollToTheirSectionsTopAndBack() {
        ActAbout about = start(ActAbout.class);
        ScrollView scroll = about.findViewById(R.id.scroll);
        // Each pair is a link's view id followed by the id of the title it should scroll to.
        int[][] links = {{R.id.version, R.id.title1}, {R.id.services, R.id.title2}, {R.id.terms, R.id.title3},
                {R.id.socially, R.id.title4}, {R.id.privacy, R.id.title5}};
        for (int[] link : links) {
            click(about, link[0]);
            animate(scroll);
            // After the animation the scroll offset equals the title's top, so the title sits at
            // the top of the view.
            assertEquals(about.findViewById(link[1]).getTop(), scroll.getScrollY());
        }
        // Makes sure the scroll is away from 0, so the check after the top link shows real
        // movement.
        assertNotEquals(0, scroll.getScrollY());
        click(about, R.id.top);
        animate(scroll);
        assertEquals(0, scroll.getScrollY());

        click(about, R.id.back);
        assertTrue(about.isFinishing());
    }

    /** Runs the frames of a smooth scroll, as drawing the screen would. */
    private static void animate(ScrollView scroll) {
        // 60 frames of 16 ms, about 960 ms, give the smooth scroll time to reach its end.
        for (int frame = 0; frame < 60; frame++) {
            idleFor(16);
            scroll.computeScroll();
        }
    }
}
