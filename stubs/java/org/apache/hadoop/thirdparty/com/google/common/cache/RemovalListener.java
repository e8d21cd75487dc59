// Stand-in for the shaded Guava RemovalListener.
package org.apache.hadoop.thirdparty.com.google.common.cache;

public interface RemovalListener<K, V> {

  void onRemoval(RemovalNotification<K, V> notification);
}
