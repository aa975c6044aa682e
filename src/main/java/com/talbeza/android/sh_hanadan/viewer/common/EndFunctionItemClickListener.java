/*
 * Dispatches a dialog item click to the first EndFunctionItem whose index equals the clicked
 * position, calling its listener with a null dialog and the same position; when nothing matches,
 * nothing happens.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Iterator;

public class EndFunctionItemClickListener implements DialogInterface.OnClickListener {
	/**
	 * Raw list; each element must be an EndFunction.EndFunctionItem or the cast throws.
	 */
	public final ArrayList endFunctionItems;

	public EndFunctionItemClickListener(final EndFunction endFunction, final ArrayList endFunctionItems) {
		this.endFunctionItems = endFunctionItems;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Iterator it = this.endFunctionItems.iterator();
		while (it.hasNext()) {
			EndFunction.EndFunctionItem item = (EndFunction.EndFunctionItem) it.next();
			if (item.index != which) {
				continue;
			} else {
				item.listener.onClick(null, which);
				return;
			}
		}
	}
}
