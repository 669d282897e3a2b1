package org.mule.runtime.api.util.classloader;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

/**
 * Keeps, for each caller class loader, the class loader that its implementations are loaded from.
 */
public final class MuleImplementationLoaderUtils {

  // Weak keys and values, so that a cached loader, even one that maps to itself, can still be collected.
  private static final Cache<ClassLoader, ClassLoader> muleImplementationsLoaders =
      Caffeine.newBuilder().weakKeys().weakValues().build();

  private MuleImplementationLoaderUtils() {}
}
