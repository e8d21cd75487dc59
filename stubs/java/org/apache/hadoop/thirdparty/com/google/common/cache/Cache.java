// Stand-in for the shaded Guava cache: hands on to com.google.guava's Cache.
package org.apache.hadoop.thirdparty.com.google.common.cache;

public final class Cache<K, V> {

  private final com.google.common.cache.Cache<K, V> cache;

  Cache(com.google.common.cache.Cache<K, V> cache) {
    this.cache = cache;
  }

  public V getIfPresent(Object key) {
    return cache.getIfPresent(key);
  }

  public void put(K key, V value) {
    cache.put(key, value);
  }

  public void cleanUp() {
    cache.cleanUp();
  }
}
