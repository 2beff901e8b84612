package com.evrabex.app.testsupport;

import android.content.Context;
import android.util.Log;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only. Robolectric installs no ContentProviders, so androidx.startup's InitializationProvider
 * (normally merged into the manifest from work-runtime's AAR) never runs WorkManagerInitializer,
 * and WorkManager.getInstance(context) throws "WorkManager is not initialized properly" when the
 * app's unmodified Application.onCreate schedules work. This shadow initialises a test WorkManager
 * (synchronous executor) on first use instead, and again whenever a new test's Application asks.
 * Registered for every test in src/test/resources/robolectric.properties (shadows=...).
 */
@Implements(className = "androidx.work.impl.WorkManagerImpl", isInAndroidSdk = false)
public class ShadowWorkManagerImpl {
  @Implementation
  protected static WorkManagerImpl getInstance(Context context) {
    WorkManagerImpl current = WorkManagerImpl.getInstance();
    if (current == null || current.getApplicationContext() != context.getApplicationContext()) {
      WorkManagerTestInitHelper.initializeTestWorkManager(
          context.getApplicationContext(),
          new Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(new SynchronousExecutor()).build());
      current = WorkManagerImpl.getInstance();
    }
    return current;
  }
}
