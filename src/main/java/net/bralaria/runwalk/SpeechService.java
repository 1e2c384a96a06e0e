package net.bralaria.runwalk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Locale;

/**
 * Speaks for RunWalkController. An intent with "initialize" starts the TextToSpeech engine; an
 * intent with "text" speaks it once the engine is ready. When the engine fails to start or the
 * language has no data, the local broadcast TTS_NOT_AVAILABLE is sent.
 */
public class SpeechService extends Service implements TextToSpeech.OnInitListener {
	public static final String TTS_NOT_AVAILABLE = "net.bralaria.runwalk.tts.notavailable";

	private TextToSpeech tts;
	private boolean ready = false;
	// the text asked for before the engine was ready
	private String pendingText;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (tts == null && (intent.getBooleanExtra("initialize", false) || intent.hasExtra("text")))
				tts = new TextToSpeech(getApplicationContext(), this);
			if (intent.hasExtra("text")) {
				if (ready)
					speak(intent.getStringExtra("text"));
				else
					pendingText = intent.getStringExtra("text");
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			int result = tts.setLanguage(Locale.getDefault());
			ready = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
		}
		if (!ready) {
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(TTS_NOT_AVAILABLE));
		} else if (pendingText != null) {
			speak(pendingText);
			pendingText = null;
		}
	}

	@SuppressWarnings("deprecation")
	private void speak(String text) {
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}

	@Override
	public void onDestroy() {
		if (tts != null)
			tts.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
