/*
 * Stands in for the Android system in tests: it drains Robolectric's queue of started services and
 * runs each one. IntentServices are built fresh, handle one intent and are destroyed; other
 * services are created once and kept in `running`, so later intents reach the same instance.
 * runUntil alternates idling the main looper with draining that queue, so work that passes between
 * activities, services and local broadcasts can complete. The maps and the LocalBroadcastManager
 * singleton are static, so reset must run before each test or state leaks from the last one.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part in tests: runs the services the app starts and catches its local broadcasts. */
final class Host {
  /** The started services that are not IntentServices, which live on between intents. */
  static final Map<Class<?>, Service> running = new HashMap<>();
  /** The intents handed to services so far. */
  static final List<Intent> handled = new ArrayList<>();

  private Host() {
  }

  /** Hands each started intent to its service class, as the system would. */
  @SuppressWarnings("unchecked")
  static void runStartedServices() {
    // The queue is re-read on every pass, so services started while one intent is being handled
    // are run in the same call. The loop ends when the queue is empty.
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      handled.add(intent);
      try {
        // The class comes from the intent's explicit component. A ClassNotFoundException becomes
        // an AssertionError, so the test fails instead of skipping the intent.
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(cls)) {
          // Each intent gets its own IntentService instance, which is created, made to handle the
          // intent and destroyed in one chain.
          Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent().destroy();
        } else {
          // An ordinary service is created on its first intent and reused after that. Every intent
          // reaches it through onStartCommand with flags 0 and startId 1.
          Service service = running.get(cls);
          if (service == null) {
            service = Robolectric.buildService((Class<Service>) cls, intent).create().get();
            running.put(cls, service);
          }
          service.onStartCommand(intent, 0, 1);
        }
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Lets the main looper and the started services run until the condition holds. */
  static void runUntil(BooleanSupplier condition) {
    // The condition is capped at ten seconds of wall-clock time. It is tested before each round,
    // so nothing runs when it already holds.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idle();
      runStartedServices();
      // Yields between rounds so that other threads get a chance to run before the condition is
      // checked again.
      Thread.yield();
    }
  }

  /** Opens a player screen, lets its playlist services run, and gives the titles its list shows. */
  static List<String> openScreen(Class<? extends Activity> screen) {
    // setup() takes the activity through create, start and resume. The rows appear only once the
    // playlist services have run and their results have reached the screen, hence the wait.
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
    RecyclerView list = controller.get().findViewById(R.id.track_list);
    runUntil(() -> list.getChildCount() > 0);
    List<String> titles = new ArrayList<>();
    // The screen title comes first, then the text of each row attached to the list. Every row is
    // cast to TextView.
    titles.add(controller.get().getTitle().toString());
    for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i)).getText().toString());
    // Tears the activity down so that the next openScreen builds a new instance.
    controller.pause().stop().destroy();
    return titles;
  }

  /** Collects the local broadcasts of the given actions. */
  static List<Intent> catchBroadcasts(String... actions) {
    List<Intent> caught = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) filter.addAction(action);
    // With the default category in the filter, broadcasts that carry that category still match it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The receiver is never unregistered; reset drops it by discarding the whole
    // LocalBroadcastManager.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        caught.add(intent);
      }
    }, filter);
    // The list fills as broadcasts arrive. Broadcasts sent with sendBroadcast are delivered
    // through the main looper, so callers idle it before reading the list.
    return caught;
  }

  /**
   * Searches from the end so that the newest broadcast of that action wins. Returns null when none
   * was caught.
   */
  static Intent last(List<Intent> caught, String action) {
    for (int i = caught.size() - 1; i >= 0; i--) if (action.equals(caught.get(i).getAction())) return caught.get(i);
    return null;
  }

  /** A new app for each test: no services left running, no receivers of an earlier test. */
  static void reset() throws ReflectiveOperationException {
    // Services kept alive between intents are given onDestroy before they are dropped.
    for (Service service : running.values()) service.onDestroy();
    running.clear();
    handled.clear();
    // Clears LocalBroadcastManager's private static instance by reflection. The next getInstance
    // then builds a new manager with no receivers registered by earlier tests.
    java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
  }
}
