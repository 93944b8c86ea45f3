/*
 * Hands out one read-write lock per string key. Each lock is made on first use and dropped from
 * the shared static map once refCount shows every holder has unlocked.
 */
package com.evbetia.player.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockPool {
	private static Map<String, RefLock> lockMap = new HashMap<String, RefLock>();
	
	private class RefLock extends ReentrantReadWriteLock {
		private static final long serialVersionUID = 1L;
		public int refCount = 0;
	}
	
	public void lockRead(String key) {
		lock(key, true);
	}
	
	public void lockWrite(String key) {
		lock(key, false);
	}
	
	public void unlockRead(String key) {
		unlock(key, true);
	}
	
	public void unlockWrite(String key) {
		unlock(key, false);
	}
	
	public void lock(String key, boolean read) {
		RefLock rl;
		synchronized(lockMap) {
			rl = lockMap.get(key);
			if (rl == null) {
				rl = new RefLock();
				lockMap.put(key, rl);
			}
			rl.refCount++;
		}
		// Blocking on the lock happens outside the map's monitor, so a waiting thread does not
		// stop others from locking or unlocking other keys.
		if (read) {
			rl.readLock().lock();
		} else {
			rl.writeLock().lock();
		}
	}
	
	/**
	 * Must follow a matching lock on the same key, taken by the same thread.
	 */
	private void unlock(String key, boolean read) {
		synchronized(lockMap) {
			RefLock rl = lockMap.get(key);
			rl.refCount--;
			if (rl.refCount <= 0) {
				lockMap.remove(key);
			}
			if (read) {
				rl.readLock().unlock();
			} else {
				rl.writeLock().unlock();
			}
		}
	}
	
}
