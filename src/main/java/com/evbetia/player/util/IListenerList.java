package com.evbetia.player.util;

/** List of {@link IListener} interface. */
public interface IListenerList<ObservableT, ArgT>
		extends IListener<ObservableT, ArgT> {
	/**
	 * Add listener.
	 * @param listener Listener.
	 */
	void addListener(final IListener<ObservableT, ArgT> listener);
	/**
	 * Remove listener.
	 * @param listener Listener to remove.
	 */
	void removeListener(final IListener<ObservableT,
			ArgT> listener);
	/** Clear all listeners. */
	void clearListeners();
	/**
	 * @return <code>True</code> if there is no listener in list.
	 */
	boolean isEmpty();

	/**
	 * @return Returns size of listeners.
	 */
	int size();

	/**
	 * The list is itself an IListener, so it can be passed wherever a single listener is accepted.
	 */
	@Override
	void update(ObservableT observable, ArgT arg);
}
