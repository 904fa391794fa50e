package com.dallevo.flashplayer.fragment;

class RefreshRunnableCopy implements Runnable {
	final MainListFragment.UpdateCheckThread thread;

	RefreshRunnableCopy(final MainListFragment.UpdateCheckThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		if (this.thread.fragment.isAdded()) {
			this.thread.fragment.refreshMainItems();
		}
	}
}
