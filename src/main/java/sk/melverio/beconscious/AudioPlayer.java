/*
 * Plays short sounds and turns audio state into log or display text. playFeedbackSound picks a
 * sound path from AppSettings. playAudioFile sends six fixed names to the app's files directory
 * and every other name to assets. playSound loads the source and compares the preferred headset or
 * loudspeaker volume with the music stream level. It then either raises the stream or scales the
 * player down, plays once, and puts the stream back only if it raised it. The other static methods
 * read AudioManager modes, and isHeadsetConnected chooses which preferred volume applies.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;

public class AudioPlayer {

	public static long timeoutMillis = 10000L;
	
	/**
	 * Logs the current audio mode by name and returns the raw value; any value not listed logs as
	 * "MODE ?".
	 */
	public static int logAudioMode(Context context){
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int mode = am.getMode();
        String modeName;
        switch (mode) {
            case AudioManager.MODE_CURRENT:
                modeName = "MODE CURRENT";
                break;
            case AudioManager.MODE_INVALID:
                modeName = "MODE INVALID";
                break;
            case AudioManager.MODE_IN_CALL:
                modeName = "MODE IN_CALL";
                break;
            case AudioManager.MODE_IN_COMMUNICATION:
                modeName = "MODE IN_COMMUNICATION";
                break;
            case AudioManager.MODE_NORMAL:
                modeName = "MODE NORMAL";
                break;
            case AudioManager.MODE_RINGTONE:
                modeName = "MODE RINGTONE";
                break;
            default:
                modeName = "MODE ?";
                break;
        }
        Logger.appendLog(context, "Audio manager - " + modeName);
		return mode;
	}
	
	//gets an audio/video file duration in milliseconds
	//returns negative number if error occurs
	public static long getFileDuration(Context context, String soundPath){
		long duration = -1;
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try{
			Uri uri = Uri.parse(soundPath);
			mmr.setDataSource(context, uri);
			String durStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// parseLong throws on a null or non-numeric duration, and the catch then leaves
			// duration at -1.
			duration = Long.parseLong(durStr);			
		} catch (Exception exc) {
		} finally {
			// The retriever is released in finally, so it is freed whether reading succeeded or
			// not; a failing release is ignored.
			try { mmr.release(); } catch (Exception exc) {}
		}
		return duration;
	}

	/**
	 * Plays once and frees the player in its completion listener; a failure frees it, restores a
	 * raised stream volume and is logged, so callers never see an exception.
	 */
	private static void playSound(final Context context, String soundPath, boolean withinAssets){
		// The player is created before the try so the catch block can release it on any failure.
		MediaPlayer mPlayer = new MediaPlayer();
		// Stays -1 until this call raises the stream, so the catch restores the stream level only
		// when this call changed it.
		int volumeBefore = -1;
		
		try {
			if (withinAssets) { 
				AssetFileDescriptor afd = context.getAssets().openFd(soundPath);
				mPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
				// The descriptor can be closed right after setDataSource because the player keeps
				// its own reference to the data.
				afd.close();
			} else {
				//user's file stored as Uri string
				//convert it to Uri
				Uri uri = Uri.parse(soundPath);
				mPlayer.setDataSource(context, uri);                                
			}
			
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			//raise the stream volume if it is lower than the preferred one, otherwise scale the player volume down
			int volume = 0;
			if (isHeadsetConnected(context)) 
				volume = AppSettings.headsetVolume;
			else 
				volume = AppSettings.loudspeakerVolume;
			
			// Both levels are compared as fractions. With a preferred 60 and the stream at 5 of
			// 15, 0.6 > 0.333, so the stream is raised and the player plays at full volume.
			float normalizedVolume = (float)volume / 100; 
			final AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float streamNormalizedVolume = (float)currentVolume / streamMaxVolume;
			final boolean wasAdjusted;
			
			if (normalizedVolume > streamNormalizedVolume) {
				wasAdjusted = true;
				volumeBefore = currentVolume;
				// Integer arithmetic truncates the target level: a preferred 55 with a maximum of
				// 15 gives 825 / 100 = 8.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume * streamMaxVolume / 100, 0);
				mPlayer.setVolume(1, 1);
			} else {
				// With a preferred 20 and the stream at 5 of 15, the player is scaled to 0.2 /
				// 0.333 = 0.6. That yields 0.2 of the stream maximum without changing the system
				// level.
				wasAdjusted = false;
				mPlayer.setVolume(normalizedVolume / streamNormalizedVolume, normalizedVolume / streamNormalizedVolume);
			}
			
			// prepare blocks until the source is ready and must finish before start; an unreadable
			// source throws here and ends in the catch.
			mPlayer.prepare();			

            mPlayer.start();
			
			//release the player and restore volume when play is finished
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			    @Override
			    public void onCompletion(MediaPlayer mp) {
					// Frees the player and, only if this call raised the stream, puts back the
					// level read before playback.
					mp.release();
					if (wasAdjusted) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
			    }
			});

			// The file name is taken by prefixing "/": "a/b.mp3" gives lastIndexOf 1, and
			// "/a/b.mp3".substring(3) is "b.mp3". A path with no slash gives -1 + 2 = 1, which
			// drops only the added "/".
			Logger.appendLog(context, "Playing sound - Headset:" + isHeadsetConnected(context) + ", PrefsVolume:" + volume + "(" + AppSettings.loudspeakerVolume + "|" + AppSettings.headsetVolume + "), StreamVolume:" + currentVolume + "/" + streamMaxVolume + ", Source:" + ("/"+soundPath).substring(soundPath.lastIndexOf("/") + 2));
		} catch (Exception exc) {
			mPlayer.release();
			if (volumeBefore >= 0)
				((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, volumeBefore, 0);
			if (withinAssets)
				Logger.appendLog(context, "Error while playing a file from assets: " + soundPath);
			else
				Logger.appendLog(context, "Error while playing a user file: " + soundPath);
		}
	}
	
	
	/**
	 * Logs the ringer mode by name and returns the raw value; unlisted values log as "RINGER MODE
	 * ?".
	 */
	public static int logRingerMode(Context context){
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int mode = am.getRingerMode();
        String modeName;
        switch (mode) {
			case AudioManager.RINGER_MODE_NORMAL:
			    modeName = "RINGER MODE NORMAL";
			    break;
            case AudioManager.RINGER_MODE_SILENT:
                modeName = "RINGER MODE SILENT";
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                modeName = "RINGER MODE VIBRATE";
                break;
            default:
                modeName = "RINGER MODE ?";
                break;
        }
        Logger.appendLog(context, "Audio manager - " + modeName);
		return mode;
	}
	
	public static void playAudioFile(Context context, String fileName) {
		// The six fixed names are built into absolute paths under the files directory and played
		// through the Uri branch of playSound; every other name is opened as an asset path.
		boolean inFilesDir = fileName.equals("hereandnow.mp3") || fileName.equals("stop.mp3") || fileName.equals("continue.mp3") ||
				fileName.equals("rec_hereandnow.3gp") || fileName.equals("rec_stop.3gp") || fileName.equals("rec_continue.3gp");
		boolean fromAssets = !inFilesDir;
		String soundPath = inFilesDir? context.getFilesDir().toString() + "/" + fileName : fileName;
		playSound(context, soundPath, fromAssets);
	}

	/**
	 * Returns the audio mode as a "- "-prefixed text line instead of logging it.
	 */
	public static String describeAudioMode(Context context) {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int audioMode = audioManager.getMode();
		switch (audioMode) {
			case AudioManager.MODE_IN_COMMUNICATION:
				return "- audio manager mode: IN_COMMUNICATION"; 
			case AudioManager.MODE_IN_CALL:
				return "- audio manager mode: IN_CALL";
			case AudioManager.MODE_INVALID:
				return "- audio manager mode: INVALID";
			case AudioManager.MODE_NORMAL:
				return "- audio manager mode: NORMAL";
			case AudioManager.MODE_RINGTONE:
				return "- audio manager mode: RINGTONE";
			case AudioManager.MODE_CURRENT:
				return "- audio manager mode: CURRENT";
			default:
				return "- audio manager mode: ?";
		}
	}
	
	public static String describeRingerMode(Context context) {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		switch (ringerMode) {
			case AudioManager.RINGER_MODE_NORMAL:
				return "- audio manager ringer mode: NORMAL";
			case AudioManager.RINGER_MODE_SILENT:
				return "- audio manager ringer mode: SILENT";
			case AudioManager.RINGER_MODE_VIBRATE:
				return "- audio manager ringer mode: VIBRATE";
			default:
				return "- audio manager ringer mode: ?";
		}
	}

	/**
	 * A wired headset or active Bluetooth SCO audio both count as a headset, which makes playSound
	 * use AppSettings.headsetVolume.
	 */
	public static boolean isHeadsetConnected(Context context) {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn();
	}
	
	//Plays the sound chosen by the method and the command settings
	public static void playFeedbackSound(Context c) {
        String method = AppSettings.method;
		String filePath;
		// The "et" method always uses its own sound, whatever the command is.
		if (method.equals("et")) {
			filePath = AppSettings.soundEtHereAndNow;
		} else {
			// Any command other than exactly "STOP" plays the continue sound.
			if (AppSettings.command.equals("STOP")) {
				filePath = AppSettings.soundGigStop;
			} else {
				filePath = AppSettings.soundGigContinue;				
			}
		}
		AudioPlayer.playAudioFile(c, filePath);
	}
	
}
