/*
 * Runs the cache services inside Robolectric. Each text command line becomes an intent, which is
 * delivered to a service controller created on first use, and then the loopers and the AsyncTask
 * pool are pumped until nothing is left to run. The constructor registers its receiver before any
 * command is sent, so every service event from the first START onward is captured in broadcasts.
 * run prints only the entries added since the previous line, then any broadcasts sent through the
 * application, then the download notification while the service is in the foreground.
 * AudioCacheServiceTest builds this same host and calls deliver, command and settle directly.
 */
package com.Velbelia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example, and the host's part under Robolectric that the tests share. It starts
 * AudioCacheService with START, then delivers one intent for each line of the commands file
 * (-Dcommands, example/commands.txt unless given): "[Service] ACTION NAME=value ...", the service
 * being AudioCacheService unless named, and NAME one of the code's short extra names. Each service
 * that the app starts is created once and started, as Android would; once the work has settled,
 * every AudioCache.broadcast.* that the service sent is printed with its extras. A line that ends
 * in " &" is delivered without waiting for its work, so that the next line comes first.
 * The README's start command runs it; the test command does not.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
{
    /**
     * The tests import this prefix to build extra names. It also forms every action, extra and
     * service class name here, so it must match the app's package exactly.
     */
    static final String PACKAGE = "com.Velbelia.Sounds.Notification.Effects.Music.Ringtones";
    final Application application = RuntimeEnvironment.getApplication();
    /** One instance a service class, as Android keeps. */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Every AudioCache.broadcast.* received, in order. */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * deliver increments this before each start, so every onStartCommand gets a distinct id and
     * the first one is 1, across all service classes.
     */
    private int startId;

    public AudioCacheExample()
    {
        // Only the nine AudioCache.broadcast.* actions are listed. Broadcasts from the loader,
        // saver, updater and downloader use other prefixes and are never recorded, so sent() in
        // the tests only ever sees the service's own events.
        IntentFilter filter = new IntentFilter();
        // Every sender here adds CATEGORY_DEFAULT. An intent matches a filter only if the filter
        // lists each of the intent's categories, so without this line nothing would be received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"})
            filter.addAction(PACKAGE + ".AudioCache.broadcast." + event);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent object itself is stored, extras and all. run and the tests later read
                // its action and extras.
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** An intent from one line of commands. */
    Intent command(String line) throws ClassNotFoundException
    {
        // Worked example: "AudioCacheLoader MERGE FILENAME=other" gives service AudioCacheLoader
        // and action PACKAGE.AudioCacheLoader.action.MERGE. "DOWNLOAD FROM_URI=x" keeps
        // AudioCacheService and uses the shorter prefix AudioCache.
        String[] words = line.trim().split("\\s+");
        int next = 0;
        String service = "AudioCacheService";
        // A first word equal to its own upper-case form is taken as the action. A word with any
        // lower-case letter is taken as the service class name, and the action is then the second
        // word.
        if (!words[0].equals(words[0].toUpperCase()))
            service = words[next++];
        String prefix = service.equals("AudioCacheService") ? "AudioCache" : service;
        // The intent is explicit, naming the service class, which deliver later reads back from
        // the component. An unknown service name fails here with ClassNotFoundException.
        Intent intent = new Intent(PACKAGE + "." + prefix + ".action." + words[next++], null, application, Class.forName(PACKAGE + "." + service));
        for (; next < words.length; next++)
        {
            // Each word after the action must contain '=', and only the first '=' splits it. A
            // value such as a URL with a query string therefore keeps any later '=' characters.
            String name = PACKAGE + ".extra." + words[next].substring(0, words[next].indexOf('='));
            String value = words[next].substring(words[next].indexOf('=') + 1);
            // AUTOPLAY_INTENT becomes a broadcast PendingIntent whose action is the given value;
            // when it is sent, run prints it as "autoplay intent sent". Only the literal words
            // true and false become booleans; numbers stay strings.
            if (name.endsWith(".AUTOPLAY_INTENT"))
                intent.putExtra(name, PendingIntent.getBroadcast(application, 0, new Intent(value), 0));
            else if (value.equals("true") || value.equals("false"))
                intent.putExtra(name, Boolean.parseBoolean(value));
            else
                intent.putExtra(name, value);
        }
        return intent;
    }

    /** Creates the intent's service on its first intent, then delivers the intent to it. */
    @SuppressWarnings("unchecked")
    <T extends Service> T deliver(Intent intent) throws ClassNotFoundException
    {
        // The class comes from the intent's component. This handles both command intents and the
        // intents the services start themselves, which settle pulls from the shadow application.
        Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = services.get(serviceClass);
        // Only the first intent for a class creates the service, so onCreate runs once. Later
        // intents reach the same instance, as Android keeps one instance per service.
        if (controller == null)
            services.put(serviceClass, controller = Robolectric.buildService(serviceClass, intent).create());
        // startCommand passes flags 0. The unchecked cast means a caller expecting the wrong
        // service type gets a ClassCastException at its own assignment.
        return (T) controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /**
     * Runs the main looper and starts each service that was started, until no looper, AsyncTask
     * or service has work left.
     */
    void settle() throws Exception
    {
        // The cast is needed because only ThreadPoolExecutor exposes the active count and the
        // queue used below.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Three quiet rounds in a row, 5 ms apart, are required, because a background thread can
        // post new work just after one round looks idle. Any busy round resets the count to 0.
        for (int quietRounds = 0; quietRounds < 3; )
        {
            boolean quiet = executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
            // A background looper counts as quiet if its thread has ended or its queue is idle.
            // The main looper is judged separately below.
            for (Looper looper : ShadowLooper.getAllLoopers())
                quiet &= looper == Looper.getMainLooper() || !looper.getThread().isAlive() || shadowOf(looper).isIdle();
            // The main looper's idleness is read before idle() runs it. A round that found work to
            // run is therefore never counted as quiet.
            quiet &= shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // Services that the code starts itself are only recorded by the shadow application.
            // Pulling one per round and delivering it makes it run as it would on a device.
            Intent started = shadowOf(application).getNextStartedService();
            if (started != null)
                deliver(started);
            quietRounds = quiet && started == null ? quietRounds + 1 : 0;
            Thread.sleep(5);
        }
    }

    /** The action's or extra's name without its package prefix. */
    static String shortName(String name)
    {
        // Worked example: "…AudioCache.broadcast.DOWNLOADED" gives "DOWNLOADED", and
        // "…extra.FROM_URI" gives "FROM_URI".
        return name.substring(name.lastIndexOf('.') + 1);
    }

    @Test
    public void run() throws Exception
    {
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(System.getProperty("commands", "example/commands.txt"))));
        // START goes first, so the AudioCacheService controller exists before the per-line lookup
        // below, which would otherwise fail on null.
        lines.add(0, "START");
        int printed = 0;
        int sent = 0;
        for (String line : lines)
        {
            // The '#' test uses the untrimmed line, so an indented '#' line is not skipped.
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            // The trailing '&' and any spaces after it are removed before parsing, so they never
            // become an extra word.
            deliver(command(line.replaceFirst("&\\s*$", "")));
            // Without settle, work from this line finishes during a later line's settle, and its
            // broadcasts are printed under that later line.
            if (!line.trim().endsWith("&"))
                settle();
            // printed and sent are cursors into lists that only grow. Each event is printed
            // exactly once, under the line during which it arrived.
            for (; printed < broadcasts.size(); printed++)
            {
                Bundle extras = broadcasts.get(printed).getExtras();
                StringBuilder text = new StringBuilder("  " + shortName(broadcasts.get(printed).getAction()));
                // Bundle key order is not defined, so the TreeSet sorts keys to keep the output
                // stable. Every key shares the same prefix, so the order follows the short names.
                for (String name : new TreeSet<>(extras.keySet()))
                    text.append(" ").append(shortName(name)).append("=").append(extras.get(name));
                System.out.println(text);
            }
            // This list holds broadcasts sent through the Context, such as fired autoplay
            // PendingIntents. LocalBroadcastManager events do not go through the Context.
            List<Intent> sentIntents = shadowOf(application).getBroadcastIntents();
            for (; sent < sentIntents.size(); sent++)
                System.out.println("  autoplay intent sent: " + sentIntents.get(sent).getAction());
            Service service = services.get(AudioCacheService.class).get();
            Notification notification = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
            // The notification is printed only while the service is still in the foreground. Its
            // progress values are printed as byte counts.
            if (notification != null && !shadowOf(service).isForegroundStopped())
                System.out.println("  foreground: " + notification.extras.get(Notification.EXTRA_TITLE) + " " + notification.extras.get(Notification.EXTRA_TEXT)
                        + " " + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) + " bytes");
        }
    }
}
