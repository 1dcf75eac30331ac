// Stand-in for the system TTS engine (a device service): Robolectric's TextToSpeech never reports
// its initialisation, so this shadow reports SUCCESS on the main looper, as an engine does once
// bound. Speaking, onStart and onDone come from Robolectric's own ShadowTextToSpeech.
package com.example.voiceagent.stubs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class ShadowTtsEngine extends ShadowTextToSpeech {
    @Implementation
    @Override
    protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
            String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        if (listener != null) {
            // Always SUCCESS; Android reports ERROR when no engine can bind.
            new Handler(Looper.getMainLooper()).post(() -> listener.onInit(TextToSpeech.SUCCESS));
        }
    }
}
