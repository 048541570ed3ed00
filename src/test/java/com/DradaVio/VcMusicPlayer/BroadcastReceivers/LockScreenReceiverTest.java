package com.DradaVio.VcMusicPlayer.BroadcastReceivers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LockScreenReceiverTest {

    private List<Intent> press(int keyCode) {
        Application app = RuntimeEnvironment.getApplication();
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
        button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        new LockScreenReceiver().onReceive(app, button);
        return Shadows.shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void mediaButtonsBecomeAudioServiceCommands() {
        List<Intent> sent = press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("AudioService", sent.get(0).getAction());
        assertEquals("next", sent.get(0).getStringExtra("action"));
    }
}
