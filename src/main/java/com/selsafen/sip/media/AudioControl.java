package com.selsafen.sip.media;

import android.content.Context;
import android.media.AudioManager;

import com.selsafen.ui2.MainActivity;

/**
 * Saves the audio mode and speakerphone state when the keypad opens and puts them back on exit.
 */
public class AudioControl {

	private static int savedMode;
	private static boolean savedSpeakerphone;

	private static AudioManager audioManager() {
		return (AudioManager) MainActivity.mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public static void backupAudioState() {
		AudioManager am = audioManager();
		savedMode = am.getMode();
		savedSpeakerphone = am.isSpeakerphoneOn();
	}

	public static void restoreAudioState() {
		AudioManager am = audioManager();
		am.setMode(savedMode);
		am.setSpeakerphoneOn(savedSpeakerphone);
	}
}
