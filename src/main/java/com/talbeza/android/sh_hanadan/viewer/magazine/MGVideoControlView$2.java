package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.view.View;

import java.util.Objects;

public class MGVideoControlView$2 implements View.OnClickListener {
	@Override
	public void onClick(final View view) {
		Objects.requireNonNull(null);
		throw null;
	}
}
