/*
 * Reads the private static Caffeine cache of MuleImplementationLoaderUtils by reflection and
 * checks two things: a loader cached for a caller loader comes back without being recomputed, and
 * caching a throwaway loader does not keep it reachable. Each test builds fresh empty
 * URLClassLoaders as keys, so the keys never match entries the runtime already placed in the
 * shared static cache.
 */
package org.mule.runtime.api.test.util.classloader;

import com.github.benmanes.caffeine.cache.Cache;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.mule.runtime.api.util.classloader.MuleImplementationLoaderUtils;

public class MuleImplementationLoaderUtilsTestCase {

  @Test
  public void cachesResolvedLoaderPerCaller() throws Exception {
    Cache<ClassLoader, ClassLoader> cache = implementationsLoadersCache();

    ClassLoader caller = disposableClassLoader();
    ClassLoader resolved = disposableClassLoader();
    // The first get runs the mapping function and stores the resolved loader under the caller's
    // key.
    MatcherAssert.assertThat(cache.get(caller, __ -> resolved), Matchers.is(Matchers.sameInstance(resolved)));
    // The mapping function here throws, so the test fails if the cache recomputes instead of
    // returning the stored entry.
    ClassLoader onHit = cache.get(caller, __ -> {
      throw new AssertionError("cache miss: the entry for the caller class loader was not retained");
    });

    MatcherAssert.assertThat(onHit, Matchers.is(Matchers.sameInstance(resolved)));
    // getIfPresent never computes, so this confirms that the entry is still held.
    MatcherAssert.assertThat(cache.getIfPresent(caller), Matchers.is(Matchers.sameInstance(resolved)));
  }

  @Test
  public void doesNotRetainDisposableClassLoader() throws Exception {
    Cache<ClassLoader, ClassLoader> cache = implementationsLoadersCache();

    ClassLoader disposable = disposableClassLoader();
    // Mapping the loader to itself makes the value the same object, so the later check passes only
    // if neither the key nor the value holds it strongly.
    cache.get(disposable, k -> k);

    WeakReference<ClassLoader> ref = new WeakReference<>(disposable);
    // Dropping the local reference leaves only the cache and the weak reference pointing at the
    // loader.
    disposable = null;

    MatcherAssert.assertThat("the disposable class loader is still reachable, so the implementations-loader cache is leaking it",
                             isCleared(ref), Matchers.is(true));
  }

  @SuppressWarnings("unchecked")
  private static Cache<ClassLoader, ClassLoader> implementationsLoadersCache() throws Exception {
    // The field is looked up by its name, so renaming it breaks both tests with
    // NoSuchFieldException; get(null) works because the field is static.
    Field field = MuleImplementationLoaderUtils.class.getDeclaredField("muleImplementationsLoaders");
    field.setAccessible(true);
    return (Cache<ClassLoader, ClassLoader>) field.get(null);
  }

  private static ClassLoader disposableClassLoader() {
    return new URLClassLoader(new URL[0], MuleImplementationLoaderUtilsTestCase.class.getClassLoader());
  }

  private static boolean isCleared(WeakReference<?> ref) {
    // System.gc() is only a request, so the loop retries up to 50 times with 20 ms sleeps, about
    // one second at most, before giving up.
    for (int i = 0; i < 50 && ref.get() != null; i++) {
      System.gc();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        // The interrupt flag is restored and the loop stops early, so the result reflects whatever
        // has been collected so far.
        Thread.currentThread().interrupt();
        break;
      }
    }
    return ref.get() == null;
  }
}
