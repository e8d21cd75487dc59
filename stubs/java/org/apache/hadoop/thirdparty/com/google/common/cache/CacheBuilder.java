// Stand-in for the shaded Guava CacheBuilder: hands on to com.google.guava's CacheBuilder.
package org.apache.hadoop.thirdparty.com.google.common.cache;

import java.util.concurrent.TimeUnit;

public final class CacheBuilder<K, V> {

  private com.google.common.cache.CacheBuilder<Object, Object> builder;

  private CacheBuilder(com.google.common.cache.CacheBuilder<Object, Object> builder) {
    this.builder = builder;
  }

  public static CacheBuilder<Object, Object> newBuilder() {
    return new CacheBuilder<>(com.google.common.cache.CacheBuilder.newBuilder());
  }

  public CacheBuilder<K, V> expireAfterWrite(long duration, TimeUnit unit) {
    builder.expireAfterWrite(duration, unit);
    return this;
  }

  @SuppressWarnings("unchecked")
  public <K1 extends K, V1 extends V> CacheBuilder<K1, V1> removalListener(
      RemovalListener<K1, V1> listener) {
    // Notifications passed on here carry only the key and value; Guava's also give the removal
    // cause.
    builder = builder.removalListener(notification -> listener.onRemoval(
        new RemovalNotification<>((K1) notification.getKey(), (V1) notification.getValue())));
    return (CacheBuilder<K1, V1>) this;
  }

  public <K1 extends K, V1 extends V> Cache<K1, V1> build() {
    return new Cache<>(builder.<K1, V1>build());
  }
}
