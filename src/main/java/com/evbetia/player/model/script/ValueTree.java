/*
 * Holds a tree of values whose reads are kept apart from writers by a shared read-write lock, and
 * reports committed changes to weakly held listeners. hasChildren, getChild, hasChild and eval
 * each take the read lock around the inherited lookup. Writers are expected to bracket their edits
 * with lockWrite and unlockWrite. commitChanges collects the touched nodes only when a listener is
 * registered, and hands that set to the listeners after the base commit reports a change.
 */
package com.evbetia.player.model.script;

import com.evbetia.player.util.IListener;
import com.evbetia.player.util.WeakListenerList;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ValueTree extends ValueNode {
	
	public static class ValueListenerList extends WeakListenerList<ValueTree,Set<ValueNode>> {

	}
	
	public interface IValueListener extends IListener<ValueTree, Set<ValueNode>> {}
		
	/**
	 * Reentrant, so a thread holding the read lock can nest the read-locked lookups; each lockRead
	 * or lockWrite must be paired with an unlock on the same thread.
	 */
	ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	
	/**
	 * Volatile and read or written without the tree lock.
	 */
	volatile boolean suppressErrors = false;
	
	ValueListenerList changeListeners = new ValueListenerList();
	
	
	public boolean commitChanges() {
		return commitChanges((Set<ValueNode>) null);
	}
	
	/**
	 * Listener presence is checked before the base commit. The update set is allocated only when a
	 * listener will read it; otherwise super receives null. A listener added during the commit is
	 * not told of this change. Listeners run only when the base commit returns true.
	 */
	@Override
	protected synchronized boolean commitChanges(Set<ValueNode> nodeUpdates) {
		
		boolean hasListeners;
		synchronized(changeListeners) {
			hasListeners = !changeListeners.isEmpty();
			if (hasListeners && nodeUpdates == null) {
				nodeUpdates = new HashSet<ValueNode>();
			}
		}
		boolean result = super.commitChanges(nodeUpdates);
		if (result && hasListeners) {
			synchronized(changeListeners) {
				changeListeners.update(this,  nodeUpdates);
			}
		}
		return result;
	}
	
	public void addListener(IValueListener l) {
		synchronized(changeListeners) {
			changeListeners.addListener(l);
		}
	}
	
	public synchronized void removeListener(IValueListener l) {
		synchronized(changeListeners) {
			changeListeners.removeListener(l);
		}
	}
	
	public ReentrantReadWriteLock.ReadLock lockRead() {
		ReentrantReadWriteLock.ReadLock rlock = lock.readLock();
		rlock.lock();
		return rlock;
	}
	
	public void unlockRead() {
		lock.readLock().unlock();
	}
	
	public ReentrantReadWriteLock.WriteLock lockWrite() {
		ReentrantReadWriteLock.WriteLock wlock = lock.writeLock();
		wlock.lock();
		return wlock;
	}

	public void unlockWrite() {
		lock.writeLock().unlock();
	}
	
	public boolean hasChildren() {
		
		// The unlock in finally releases the read lock even if the inherited lookup throws.
		lockRead();
		try {
			return super.hasChildren();
		}
		finally {
			unlockRead();
		}
	}
	
	public ValueNode getChild(String path) {
		
		lockRead();
		
		try {
			return super.getChild(path);
		}
		finally {
			unlockRead();
		}
	}
	
	public boolean hasChild(String path) {
		
		lockRead();
		
		try {
			return super.hasChild(path);
		}
		finally {
			unlockRead();
		}
		
	}
	
	@Override
	protected EvalResult eval(String resource, String exprSource,
			String[] exprPath, int pathIndex, int startIndex) {
		
		lockRead();
		try {
			return super.eval(resource, exprSource, exprPath, pathIndex, startIndex);
		}
		finally {
			unlockRead();
		}
	}
	
	/**
	 * Unlike singletonMap, the value goes on a child created at path, not on the root.
	 */
	public static ValueTree singleton(String path, Object value) {
		ValueTree tree = new ValueTree();
		tree.createChild(path).setValue(value);
		return tree;
	}
	
	public static Map<String, ValueTree> singletonMap(String path, Object value) {
		ValueTree tree = new ValueTree();
		// Here the value sits on the root, and path is only the map key.
		tree.setValue(value);
		
		return Collections.singletonMap(path, tree);
		
	}

	public boolean isSuppressErrors() {
		return suppressErrors;
	}
	public void setSuppressErrors(boolean allow) {
		this.suppressErrors = allow;
	}

}
