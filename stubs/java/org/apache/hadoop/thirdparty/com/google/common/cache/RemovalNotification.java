// Stand-in for the shaded Guava RemovalNotification: the key and value of a removed entry.
package org.apache.hadoop.thirdparty.com.google.common.cache;

public final class RemovalNotification<K, V> {

  private final K key;
  private final V value;

  RemovalNotification(K key, V value) {
    this.key = key;
    this.value = value;
  }

  public K getKey() {
    return key;
  }

  public V getValue() {
    return value;
  }
}
