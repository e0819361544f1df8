/*
 * Robolectric tests of the intro screen. A first start pages through seven titled pages with Next
 * and shows Login only on the last page. Login records in preferences that the intro was seen,
 * then opens signup. A user whose flag is already cleared is sent straight to signup.
 */
package com.ZalnoRio.Socially;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class OnboardingTest extends AppTest {

    @Test
    public void firstStartShowsTheSevenPagesAndLoginOpensSignup() {
        Intro intro = start(Intro.class);
        View root = intro.getWindow().getDecorView();
        String[] titles = {"Topics", "Discussion", "Follow", "Profile", "Favorites", "Search", "Chat"};
        for (int page = 0; page < titles.length; page++) {
            assertTrue(titles[page], withText(root, titles[page]) != null);
            if (page < titles.length - 1) {
                assertNull(withText(root, "Login"));
                click(withText(root, "Next"));
            }
        }
        assertNull(withText(root, "Skip"));
        click(withText(root, "Login"));

        // firstTimeUser is read with a default of true, so false here proves that Login wrote it.
        assertFalse(prefs().getBoolean("firstTimeUser", true));
        next(intro, ActSignup.class);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void returningUserGoesStraightToSignup() {
        prefs().edit().putBoolean("firstTimeUser", false).commit();
        Intro intro = start(Intro.class);
        assertEquals(ActSignup.class, next(intro).getClass());
        assertTrue(intro.isFinishing());
    }
}
