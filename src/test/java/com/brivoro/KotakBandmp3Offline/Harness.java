package com.brivoro.KotakBandmp3Offline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does what Android does for the app under Robolectric: creates each service that the code starts,
 * runs the main looper, and records the local broadcasts that the tests wait for.
 */
final class Harness extends BroadcastReceiver {

    final List<Intent> received = new CopyOnWriteArrayList<>();

    /** Records the local broadcasts of these actions from now on. */
    Harness(final String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        this.received.add(intent);
    }

    /** The first recorded broadcast of the action, waited for while the app runs. */
    Intent await(final String action) {
        waitFor(() -> find(action) != null);
        return find(action);
    }

    Intent find(final String action) {
        for (final Intent intent : this.received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts AudioCacheService with ACTION_START. */
    static ServiceController<AudioCacheService> startCacheService() {
        return Robolectric.buildService(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START)).create().startCommand(0, 1);
    }

    /** The service as a client bound through onBind sees it. */
    @SuppressWarnings("unchecked")
    static AudioCacheService bind(final ServiceController<AudioCacheService> controller) {
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    /** Runs the app (main looper and the services it started) until the condition holds. */
    @SuppressWarnings("unchecked")
    static void waitFor(final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                try {
                    Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
