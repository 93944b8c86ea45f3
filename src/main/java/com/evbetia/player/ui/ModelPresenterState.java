package com.evbetia.player.ui;

import com.evbetia.player.ui.transition.ITransitionable;

/**
 * Prepared and suspended state of a presenter during transitions. A listener is told once, with
 * the presenter, when its state is reached: at once if the state was reached before the listener
 * was set, otherwise when onPrepared or onSuspended is called.
 */
public class ModelPresenterState {

	private final ITransitionable presenter;
	private boolean isPrepared = false;
	private boolean isSuspended = false;
	private ITransitionable.OnPrepareListener onPreparedListener;
	private ITransitionable.OnSuspendListener onSuspendedListener;

	public ModelPresenterState(ITransitionable presenter) {
		this.presenter = presenter;
	}

	public void setPrepared(boolean isPrepared) {
		this.isPrepared = isPrepared;
	}

	public boolean isSuspended() {
		return isSuspended;
	}

	public void setSuspended(boolean isSuspended) {
		this.isSuspended = isSuspended;
	}

	public void setOnPreparedListener(ITransitionable.OnPrepareListener listener) {
		onPreparedListener = listener;
		if (isPrepared) {
			firePrepared();
		}
	}

	public void setOnSuspendedListener(ITransitionable.OnSuspendListener listener) {
		onSuspendedListener = listener;
		if (isSuspended) {
			fireSuspended();
		}
	}

	/**
	 * Marks the presenter prepared and tells the pending listener, if any.
	 */
	public void onPrepared() {
		isPrepared = true;
		firePrepared();
	}

	/**
	 * Marks the presenter suspended and tells the pending listener, if any.
	 */
	public void onSuspended() {
		isSuspended = true;
		fireSuspended();
	}

	private void firePrepared() {
		// The listener is dropped before it is called, so each one is told only once.
		ITransitionable.OnPrepareListener listener = onPreparedListener;
		onPreparedListener = null;
		if (listener != null) {
			listener.onPrepared(presenter);
		}
	}

	private void fireSuspended() {
		ITransitionable.OnSuspendListener listener = onSuspendedListener;
		onSuspendedListener = null;
		if (listener != null) {
			listener.onSuspended(presenter);
		}
	}
}
