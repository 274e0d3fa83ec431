/*
 * Reacts to the snackbar closing: any dismissal other than pressing its action button sends
 * REMOVE_DOWNLOAD to the given details fragment, while pressing the action sends nothing from
 * here.
 */
package com.zendelix.showcase.modules;

import com.google.android.material.snackbar.Snackbar;

import app.avalanche.OoiAction;

@SuppressWarnings("deprecation")
public class DownloadSnackbarCallback extends Snackbar.Callback {
	private final OoiDetailsFragment fragment;

	public DownloadSnackbarCallback(OoiDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onDismissed(Snackbar snackbar, int event) {
		switch (event) {
			case Snackbar.Callback.DISMISS_EVENT_ACTION:
				break;
			default:
				fragment.onResult(OoiAction.REMOVE_DOWNLOAD);
				break;
		}
	}
}
