/*
 * Refreshes the main list of the fragment held by the given UpdateCheckThread, but only while that
 * fragment is attached.
 */
package com.dallevo.flashplayer.fragment;

class RefreshRunnable implements Runnable {
	final MainListFragment.UpdateCheckThread thread;

	RefreshRunnable(final MainListFragment.UpdateCheckThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		if (this.thread.fragment.isAdded()) {
			this.thread.fragment.refreshMainItems();
		}
	}
}
