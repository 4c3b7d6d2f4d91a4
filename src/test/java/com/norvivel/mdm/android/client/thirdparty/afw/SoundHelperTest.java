package com.norvivel.mdm.android.client.thirdparty.afw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.norvivel.mdm.android.client.FreshInstall;
import com.norvivel.mdm.android.client.media.SoundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Lost mode: trigger() starts the alarm at full volume; acceptClicked() ends it. */
@RunWith(RobolectricTestRunner.class)
public class SoundHelperTest {

    @Test
    public void lostModeAlarmPlaysUntilAccepted() throws Exception {
        FreshInstall.reset();
        Application app = RuntimeEnvironment.getApplication();
        SoundHelper.trigger();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SoundService.class.getName(), started.getComponent().getClassName());
        SoundService service = Robolectric.buildService(SoundService.class, started).create().startCommand(0, 1).get();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(shadowOf(service).isStoppedBySelf());

        SoundHelper.acceptClicked();
        assertFalse(SoundHelper.triggered());
        assertEquals(SoundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
