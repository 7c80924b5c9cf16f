/*
 * Stand-in for the CC video SDK's player: a VideoView that also plays a video by its CC id, as a
 * stream from the server stand-in (http://video.example/stream/<videoId>), and reports seeks.
 */
package com.example.playersdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CCPlayer extends VideoView {
	public static final String STREAM_URL = "http://video.example/stream/";
	private MediaPlayer.OnSeekCompleteListener seekListener;

	public CCPlayer(Context context) {
		super(context);
	}

	public CCPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCCVideoPath(String userId, String videoId) {
		setVideoURI(Uri.parse(STREAM_URL + videoId));
	}

	public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
		seekListener = listener;
	}

	@Override
	public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					public void onSeekComplete(MediaPlayer player) {
						if (seekListener != null) {
							seekListener.onSeekComplete(player);
						}
					}
				});
				if (listener != null) {
					listener.onPrepared(mp);
				}
			}
		});
	}
}
