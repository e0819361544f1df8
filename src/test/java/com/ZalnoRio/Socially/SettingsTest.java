package com.ZalnoRio.Socially;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class SettingsTest extends AppTest {

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void topicsSetsADailyAlarmWhoseReceiverClearsTheImageCaches() throws Exception {
        signUp("ann", "secret1");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        ImageLoader loader = ImageLoader.getInstance();
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        loader.getMemoryCache().put("photo", image);
        loader.getDiskCache().save("https://example.com/photo.png", image);
        assertTrue(loader.getDiskCache().get("https://example.com/photo.png").exists());

        alarm.operation.send();
        idle();

        assertTrue(loader.getMemoryCache().keys().isEmpty());
        assertTrue(loader.getDiskCache().get("https://example.com/photo.png") == null
                || !loader.getDiskCache().get("https://example.com/photo.png").exists());
    }
}
