/*
 * Turns millisecond positions into clock strings with formatTime, and holds the seek bar listener,
 * two click listener classes and a message handler declared for a video control.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;
import java.util.Objects;

public class MGVideoControlView implements SeekBar.OnSeekBarChangeListener {

	/** ミリ秒を「時:分:秒」または「分:秒」形式の文字列にする */
	public String formatTime(final int msec) {
		StringBuilder result = new StringBuilder();
		int msecRemain = msec;
		// Each unit is split off with integer division and then subtracted. For example, 3,725,000
		// ms gives hour 1, leaving 125,000, then min 2, leaving 5,000, then sec 5, which formats
		// as "1:02:05". Leftover milliseconds under a second are dropped.
		int hour = msecRemain / (60 * 60 * 1000);
		msecRemain -= hour * (60 * 60 * 1000);
		int min = msecRemain / (60 * 1000);
		msecRemain -= min * (60 * 1000);
		int sec = msecRemain / 1000;
		if (hour > 0) {
			result.append(hour).append(":");
			// Minutes are zero-padded only when an hour part comes before them, so 65,000 ms gives
			// "1:05" and 3,665,000 ms gives "1:01:05".
			if (min < 10) {
				result.append("0");
			}
		}
		result.append(min);
		result.append(":");
		if (sec < 10) {
			result.append("0");
		}
		result.append(sec);
		return result.toString();
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, boolean fromUser) {
		formatTime(progress);
		throw null;
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
		throw null;
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		seekBar.getProgress();
		throw null;
	}

	public static class FirstStubClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View view) {
			Objects.requireNonNull(null);
			throw null;
		}
	}

	public static class SecondStubClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View view) {
			Objects.requireNonNull(null);
			throw null;
		}
	}

	public static class VideoInfoUpdateHandler extends Handler {
		@Override
		public void handleMessage(final Message msg) {
			// 動画情報更新処理
			if (msg.what == 1) {
				throw null;
			}
		}
	}
}
