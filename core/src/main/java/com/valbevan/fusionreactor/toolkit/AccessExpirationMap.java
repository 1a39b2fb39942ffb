package com.valbevan.fusionreactor.toolkit;

import com.valbevan.fusionreactor.toolkit.thread.FusionReactorScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A ConcurrentHashMap that removes entries after a period of non-use (10 minutes by default)
 *
 * @param <K> Key type
 * @param <V> Value type
 */
public class AccessExpirationMap<K, V> extends ConcurrentHashMap<K, V> {

  /**
   * Idle timeout in milliseconds, read from a system property; the default 10 * 60 * 1000 = 600000
   * ms is 10 minutes.
   */
  private static final long ACCESS_TIMEOUT = Long
      .getLong("fr.accessexpirationmap.expiration.interval", 10 * 60 * 1000);

  private static final List<AccessExpirationMap> allMaps = Collections
      .synchronizedList(new ArrayList<AccessExpirationMap>());

  private final Map<Object, Long> accessTimes;

  static {
    // One shared task sweeps every registered map, first after ACCESS_TIMEOUT and then
    // ACCESS_TIMEOUT after each sweep ends. An entry touched just after a sweep survives the next
    // one, so it can live almost twice the timeout.
    FusionReactorScheduler.getScheduler().scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        // create() adds to the list from other threads, so it is iterated under its lock
        synchronized (allMaps) {
          for (AccessExpirationMap map : allMaps) {
            map.expireEntries();
          }
        }
      }
    }, ACCESS_TIMEOUT, ACCESS_TIMEOUT);
  }

  private AccessExpirationMap() {
    // get and put stamp keys from many threads while the sweep reads and removes them
    accessTimes = new ConcurrentHashMap<>();
  }

  /**
   * Create a new Access Expiration Map
   *
   * @param <K> Key type
   * @param <V> Value type
   * @return a new <code>AccessExpirationMap</code>
   */
  public static <K, V> AccessExpirationMap<K, V> create() {
    // The constructor is private so every map is made here and registered for the shared sweep.
    AccessExpirationMap<K, V> map = new AccessExpirationMap<>();
    allMaps.add(map);
    return map;
  }

  /**
   * A access hook that records the access time of the entry
   *
   * @param key the requested key
   * @return the value to return to the caller of get
   */
  @Override
  public V get(Object key) {
    // Both get and put stamp the key, so either one keeps an entry alive.
    accessTimes.put(key, System.currentTimeMillis());
    return super.get(key);
  }

  @Override
  public V put(K key, V value) {
    accessTimes.put(key, System.currentTimeMillis());
    return super.put(key, value);
  }

  @SuppressWarnings ("SynchronizationOnLocalVariableOrMethodParameter")
  public void expireEntries() {
    synchronized (this) {
      // stamps of keys no longer held (a get of an absent key, a remove) are dropped; the keys
      // are copied, as this map's containsKey goes through get, which stamps
      accessTimes.keySet().retainAll(new HashSet<>(keySet()));
      for (Iterator<Entry<K, V>> iter = this.entrySet().iterator(); iter.hasNext(); ) {
        Entry<K, V> entry = iter.next();
        // an entry added without put (putIfAbsent, putAll, compute) is stamped by its first sweep
        accessTimes.putIfAbsent(entry.getKey(), System.currentTimeMillis());
        // Removes an entry once its last get or put is at least ACCESS_TIMEOUT old. Its access
        // time is dropped with it.
        if (System.currentTimeMillis() - accessTimes.get(entry.getKey()) >= ACCESS_TIMEOUT) {
          accessTimes.remove(entry.getKey());
          iter.remove();
        }
      }
    }
  }

}
