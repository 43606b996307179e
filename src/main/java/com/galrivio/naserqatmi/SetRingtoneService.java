package com.galrivio.naserqatmi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification sound or alarm (RINGTONE_TYPE, a
 * RingtoneManager type): it copies the bundled or downloaded track to the shared folder for that
 * kind of sound, adds the copy to the MediaStore and makes it the default. It then broadcasts
 * RINGTONE_SET, or ERROR when the track could not be set.
 */
public class SetRingtoneService extends IntentService {
	private static final String AUDIO_ITEM = "com.galrivio.naserqatmi.SetRingtoneService.AUDIO_ITEM";
	private static final String AUDIO_FOLDER = "com.galrivio.naserqatmi.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_TYPE = "com.galrivio.naserqatmi.SetRingtoneService.RINGTONE_TYPE";
	private static final String RINGTONE_SET = "com.galrivio.naserqatmi.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.galrivio.naserqatmi.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Uri sound = null;
		try {
			InputStream in = open(item, folder);
			if (in != null) {
				sound = addSound(in, item, type);
			}
		} catch (IOException e) {
			sound = null;
		}
		if (sound != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent((sound != null) ? RINGTONE_SET : ERROR));
	}

	/** The track's audio: a bundled asset, a file, or the downloaded copy of a remote track. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
		}
		if (item.isLocalFile()) {
			return new FileInputStream(Uri.parse(item.uri).getPath());
		}
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		if ((cache != null) && cache.hasRecord(item.uri)) {
			return new FileInputStream(cache.getCachedPath(item.uri));
		}
		return null;
	}

	/**
	 * Copies the audio into the shared folder for that kind of sound and adds the copy to the
	 * MediaStore: from Android 10 on through the MediaStore, before it as a file.
	 */
	private Uri addSound(InputStream in, AudioItem item, int type) throws IOException {
		String folder = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS :
				(type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
			Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			copy(in, getContentResolver().openOutputStream(sound));
			return sound;
		}
		File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
		file.getParentFile().mkdirs();
		copy(in, new FileOutputStream(file));
		values.put(MediaStore.MediaColumns.DATA, file.getPath());
		return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
