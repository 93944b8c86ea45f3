/*
 * Holds listeners through weak references, so being registered does not keep a listener reachable.
 * References cleared by the garbage collector are pruned lazily during add, remove and update. The
 * backing list is created on the first add, and until then size and isEmpty report 0 and true.
 */
package com.evbetia.player.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WeakListenerList<ObservableT,ArgT> 
	implements IListenerList<ObservableT,ArgT> {

	List<WeakReference<? extends IListener<ObservableT, ArgT>>> listeners;
	
	/**
	 * This anonymous listener is reachable only through its weak reference, so any garbage
	 * collection can clear it.
	 */
	void addEmptyListener() {
		addListener(new IListener<ObservableT, ArgT>() {
			
			@Override
			public void update(ObservableT observable, ArgT arg) {
			}
		});
	}
	
	@Override
	public void addListener(IListener<ObservableT, ArgT> listener) {
		if (listeners==null) {
			listeners = new ArrayList<WeakReference<? extends IListener<ObservableT,ArgT>>>(1);
		}
		listeners.add(new WeakReference<IListener<ObservableT, ArgT>>(listener));
		// Pruning runs only when more than one entry exists. Adding the same listener twice stores
		// it twice.
		if (listeners.size()>1) {
			for(Iterator<WeakReference<? extends IListener<ObservableT, ArgT>>> refIt=listeners.iterator(); refIt.hasNext(); ) {
				IListener<ObservableT, ArgT> refListener = refIt.next().get();
				if (refListener==null) {
					refIt.remove();
				}
			}
		}
	}

	@Override
	public void removeListener(IListener<ObservableT, ArgT> listener) {
		if (listeners!=null) {
			for(Iterator<WeakReference<? extends IListener<ObservableT, ArgT>>> refIt=listeners.iterator(); refIt.hasNext(); ) {
				IListener<ObservableT, ArgT> refListener = refIt.next().get();
				// Drops the cleared entries it passes and stops at the first live match, so any
				// later duplicates stay registered.
				if (listener.equals(refListener) || refListener==null) {
					refIt.remove();
					if (refListener!=null) {
						return;
					}
				}
			}
		}
	}
	
	@Override
	public void clearListeners() {
		if (listeners!=null) {
			listeners.clear();
		}
	}

	@Override
	public void update(ObservableT observable, ArgT arg) {
		if (listeners!=null) {
			for(Iterator<WeakReference<? extends IListener<ObservableT, ArgT>>> refIt=listeners.iterator(); refIt.hasNext(); ) {
				IListener<ObservableT, ArgT> refListener = refIt.next().get();
				// Live listeners are called in insertion order, and cleared entries are dropped
				// during the same pass.
				if (refListener!=null) {
					refListener.update(observable, arg);
				} else {
					refIt.remove();
				}
			}
		}
	}

	@Override
	public int size() {
		// The count includes cleared references that have not been pruned yet.
		return listeners!=null?listeners.size():0;
	}

	@Override
	public boolean isEmpty() {
		return listeners!=null?listeners.isEmpty():true;
	}
	
}
