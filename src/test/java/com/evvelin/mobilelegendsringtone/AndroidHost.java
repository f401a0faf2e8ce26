/*
 * Stands in for the Android system under Robolectric, which only records startService calls and
 * never runs them. One AudioService is created and registered, so every bind to that component
 * gets its binder and screens share it with the test. open launches a screen the way a tap in
 * HomeActivity would. runStartedServices drains the shadow application's queue of started intents
 * and runs each by hand. Tests must call it after anything that starts services, and playerIntents
 * collects across calls for the host's lifetime.
 */
package com.evvelin.mobilelegendsringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part under Robolectric, as Android would: binds the screens to a running
 * AudioService and hands started services their intents.
 */
final class AndroidHost
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once per host, and every AudioService intent is delivered to this instance.
     */
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    /** The intents delivered to the AudioService. */
    final List<Intent> playerIntents = new ArrayList<Intent>();

    AndroidHost()
    {
        // After this, bindService for AudioService from any screen returns this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    /**
     * Taps entry of the launcher's list and starts the screen it asks for, as Android would.
     */
    <T extends android.app.Activity> ActivityController<T> open(int entry, Class<T> screen)
    {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        android.widget.ListView list = (android.widget.ListView)home.findViewById(R.id.home_list);
        // Clicking at position entry fires the list's item listener, which records the next
        // activity start instead of launching it.
        list.performItemClick(null, entry, entry);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // setup runs the screen through create, start and resume with the intent the click
        // produced.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // The screen may start services while it is being set up.
        runStartedServices();
        return controller;
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers every intent given to startService so far, and those they start; returns the ones
     * for no service of the app's.
     */
    List<Intent> runStartedServices()
    {
        List<Intent> others = new ArrayList<Intent>();
        // Idling first lets posted main-thread work start its services before the queue is read.
        idle();
        // The queue is read again on each pass, so services started by a delivered intent are
        // handled in the same call.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService())
        {
            String name = started.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
            {
                playerIntents.add(started);
                // Called directly with flags 0 and start id 1 every time.
                audioService.onStartCommand(started, 0, 1);
            }
            else
            {
                try
                {
                    // Any other class of the app is treated as an IntentService. It is built with
                    // the intent and its onHandleIntent is run synchronously on this thread.
                    Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
                    IntentService service = Robolectric.buildIntentService(type, started).create().get();
                    ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, started));
                }
                catch (ClassNotFoundException | ClassCastException e)
                {
                    // The class is missing or is not an IntentService; the intent goes back to the
                    // caller unhandled.
                    others.add(started);
                }
            }
            // Lets broadcasts and posts from that service run before the next intent is read.
            idle();
        }
        return others;
    }
}
