/*
 * Receives seek bar callbacks for progress changes and for the start and end of a touch drag,
 * checking on release whether progress is zero.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.widget.SeekBar;

public class MGImageControlView implements SeekBar.OnSeekBarChangeListener{

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
	{
		throw null;
	}

	@Override
	public void onStartTrackingTouch( final SeekBar seekBar )
	{
		throw null;
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar)
	{
		if(  seekBar.getProgress() == 0 ) {
			throw null;
		}
		throw null;
	}

}
