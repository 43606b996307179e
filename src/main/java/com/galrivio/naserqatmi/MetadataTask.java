package com.galrivio.naserqatmi;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its server's status page, 7.html beside the stream: the
 * current listeners, status, peak, maximum and unique listeners, bitrate and song title, separated
 * by commas.
 */
public class MetadataTask extends InfoTask<String> {
	/** The server answered, but not with a status page. */
	public static final int RESULT_NOT_A_STATUS_PAGE = -1;
	/** The server did not answer. */
	public static final int RESULT_NO_ANSWER = -2;

	/**
	 * An InfoTaskListener in the task's own terms: the figures, and on failure the stream's uri
	 * with one of the RESULT codes; the figures then follow as ListenerStats.empty().
	 */
	public interface MetadataListener extends InfoTaskListener {
		void onTrackInfo(ListenerStats stats);

		void onResult(String result, int resultType);

		@Override
		default void onInfoLoaded(AudioItem responseItem, ListenerStats stats) {
			onTrackInfo(stats);
		}

		@Override
		default void onInfoFailed(AudioItem responseItem, String html) {
			onResult(responseItem.uri, (html != null) ? RESULT_NOT_A_STATUS_PAGE : RESULT_NO_ANSWER);
			onTrackInfo(ListenerStats.empty());
		}
	}

	public MetadataTask(InfoTaskListener listener) {
		super(listener);
	}

	@Override
	protected ListenerStats doInBackground(String... uris) {
		responseItem = new AudioItem(uris[0], null, null, AudioItem.TrackType.LIVE_STREAM);
		HttpURLConnection connection = null;
		try {
			Uri stream = Uri.parse(uris[0]);
			connection = (HttpURLConnection) new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// The server sends the page, rather than the stream, to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			boolean found = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			InputStream in = found ? connection.getInputStream() : connection.getErrorStream();
			html = (in != null) ? read(in) : "";
			return found ? parse(html) : null;
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** The figures of a status page, or null when the page holds none. */
	static ListenerStats parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
