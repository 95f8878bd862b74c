/*
 * Each test builds a fresh AudioCacheExample host and a local HTTP server, starts
 * AudioCacheService with START, and then drives it. It uses command lines through run (deliver,
 * then settle) or direct calls on the service and its CacheApi. Assertions read the host's
 * recorded events through sent, statuses and extra, along with the cache and files directories and
 * the shadow notification manager. setUp resets state that survives between tests in one JVM (the
 * LocalBroadcastManager singleton, the cacheMaps registry and cached audio files), so no test sees
 * another's receivers, maps or files.
 */
package com.Velbelia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheExample.PACKAGE;
import static com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.CacheItem.CacheItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job from its start, with the example's host creating and starting the services and
 * sounds served on 127.0.0.1: a path's bytes are the path itself, "/missing*" answers 404,
 * "*.html" answers text/html and "/slow*" sends its bytes slowly.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private AudioCacheExample host;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * Server threads add to this at the same time, hence the synchronized list. Tests count paths
     * in it to show whether a sound was fetched again.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception
    {
        // Android starts each process with no receivers and an empty registry; so does each test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Nulling the registry field means maps registered by an earlier test are no longer found.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Every map uses the same tmpdir path, so sounds fetched by earlier tests would otherwise
        // be found already in cache. listFiles gives null when the directory does not exist yet.
        File[] cached = new File(AudioCacheMap.EMPTY.getCacheDirectory()).listFiles();
        for (File file : cached == null ? new File[0] : cached)
            file.delete();
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached thread pool means a slow response does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = path.getBytes();
            // A slow sound is its path 100 times, one every 50 ms.
            int repeats = path.startsWith("/slow") ? 100 : 1;
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is repeats times the body length, so "/slow.mp3" (9 bytes) sends
            // 900 bytes over about 5 seconds. A 404 still sends its body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, repeats * body.length);
            try (OutputStream output = exchange.getResponseBody())
            {
                for (int i = 0; i < repeats; i++)
                {
                    output.write(body);
                    output.flush();
                    Thread.sleep(repeats > 1 ? 50 : 0);
                }
            } catch (Exception e) {
            }
        });
        server.start();
        host = new AudioCacheExample();
        // Every test starts from a running service; deliver returns the AudioCacheService
        // instance.
        service = host.deliver(host.command("START"));
    }

    @After
    public void tearDown()
    {
        // Stop delay 0 closes the server without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void run(String command) throws Exception
    {
        // run waits for all resulting work. Tests that need to see a state part-way through call
        // host.deliver alone instead.
        host.deliver(host.command(command));
        host.settle();
    }

    /** The service's broadcasts of one kind. */
    private List<Intent> sent(String event)
    {
        List<Intent> result = new ArrayList<>();
        // Matching is by event-name suffix. Because the host records only AudioCache.broadcast.*
        // actions, this returns the service's own events.
        for (Intent intent : host.broadcasts)
            if (intent.getAction().endsWith(".broadcast." + event))
                result.add(intent);
        return result;
    }

    private String extra(Intent intent, String name)
    {
        return intent.getStringExtra(PACKAGE + ".extra." + name);
    }

    /** The STATUS_CHANGEs broadcast for one sound. */
    private List<String> statuses(String uri)
    {
        List<String> result = new ArrayList<>();
        // The FILE extra of a STATUS_CHANGE holds the sound's URI.
        for (Intent intent : sent("STATUS_CHANGE"))
            if (uri.equals(extra(intent, "FILE")))
                result.add(extra(intent, "STATUS"));
        return result;
    }

    private boolean inForeground()
    {
        // Foreground means startForeground has been called at least once and stopForeground has
        // not been called since.
        return shadowOf(service).getLastForegroundNotification() != null && !shadowOf(service).isForegroundStopped();
    }

    @Test
    public void startCreatesTheChannelAndTheBoundApiReadsAndChangesItems() throws Exception
    {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_LOW, notificationManager.getNotificationChannel("audio_cache").getImportance());
        // Any intent works for onBind here; its binder yields the service, used as CacheApi.
        CacheApi api = (CacheApi) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
        String uri = url("/a.mp3");
        // These calls reach the map directly. Only setProgressWithStatus changes a status, so it
        // alone adds a STATUS_CHANGE.
        api.setProgressWithStatus(uri, 40, DOWNLOADING);
        api.setKeepCached(uri, true);
        api.setProgress(uri, 50);
        // SET_ITEM with STATUS changes only the status. Progress stays 50 and keep-cached stays
        // true, as asserted below.
        run("SET_ITEM FROM_URI=" + uri + " STATUS=ERROR");
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), statuses(uri));
        assertEquals(ERROR, api.getCacheItem(uri).status);
        assertEquals(50, api.getCacheItem(uri).progress);
        assertTrue(api.isCached(uri) && api.isDownloaded(uri));
        // An unknown URI is neither cached nor downloaded, and asking does not add it.
        assertFalse(api.isCached(url("/b.mp3")) || api.isDownloaded(url("/b.mp3")));
    }

    @Test
    public void anEntryPushedOutOfTheMapHasItsFileDeletedAndIsReported() throws Exception
    {
        String uri = url("/a.mp3");
        // The call only queues the download; settle then starts and runs the services involved.
        service.queueDownload(uri);
        host.settle();
        String path = service.getCachePath(uri);
        // Worked example: with default size N, the sound plus N new URIs makes N + 1 entries. The
        // sound, used least recently, is pushed out, and it is the only one with a file.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
            service.setStatus(url("/" + i), READY);
        host.settle();
        assertEquals(1, sent("DELETED").size());
        assertEquals(uri, extra(sent("DELETED").get(0), "FROM_URI"));
        assertEquals(path, extra(sent("DELETED").get(0), "TO_PATH"));
        assertFalse(new File(path).exists() || service.isCached(uri));
    }

    @Test
    public void downloadFetchesEachSoundOnceThenSavesAndLeavesTheForeground() throws Exception
    {
        // The index file does not exist yet. The SAVED event checked below shows the download's
        // completion writing it as "index".
        run("LOAD_CACHE FILENAME=index");
        String first = url("/a.mp3");
        String second = url("/b.mp3");
        Intent download = host.command("DOWNLOAD FROM_URI=" + first + " AUTOPLAY=true");
        // The PendingIntent is added as an object after parsing, where a command line could only
        // give an action name.
        host.deliver(download.putExtra(PACKAGE + ".extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(service, 0, new Intent("play"), 0)));
        // The second sound is queued directly while the first is still pending, yet both go
        // through the same three statuses.
        service.queueDownload(second);
        host.settle();
        for (String uri : Arrays.asList(first, second))
        {
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
            // Each body is its own path, so the file holds e.g. "/a.mp3".
            assertEquals(uri.substring(uri.lastIndexOf('/')), new String(Files.readAllBytes(new File(service.getCachePath(uri)).toPath())));
        }
        assertEquals(2, sent("DOWNLOADING").size());
        assertEquals(2, sent("DOWNLOADED").size());
        // The first sound's autoplay PendingIntent was sent, and the second had none.
        assertEquals("play", shadowOf(service.getApplication()).getBroadcastIntents().get(0).getAction());
        assertFalse(inForeground());
        assertEquals("index", extra(sent("SAVED").get(0), "FILENAME"));
        assertTrue(service.getFileStreamPath("index").exists());

        // Found on disk: READY, and no download to stay in the foreground for.
        host.broadcasts.clear();
        run("DOWNLOAD FROM_URI=" + first);
        assertEquals(Arrays.asList("READY"), statuses(first));
        assertEquals(1, sent("ALREADY_IN_CACHE").size());
        assertFalse(inForeground());

        // OVERWRITE fetches again, and the new download's notification has no old progress.
        host.deliver(host.command("DOWNLOAD FROM_URI=" + first + " OVERWRITE=true"));
        // Checked right after delivery, before any work runs: the new notification starts with a
        // progress maximum of 0.
        assertEquals(0, shadowOf(service).getLastForegroundNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        host.settle();
        // Two requests: the first download and the OVERWRITE one. The ALREADY_IN_CACHE case made
        // none.
        assertEquals(2, Collections.frequency(requests, "/a.mp3"));
        assertTrue(service.isDownloaded(first));
    }

    @Test
    public void aRefusedTypeOrAnHttpErrorIsAnErrorNamingTheSoundAndLeavesNoFile() throws Exception
    {
        // The page is refused by its Content-Type and the missing sound by its 404. Both must end
        // the same way.
        for (String uri : Arrays.asList(url("/page.html"), url("/missing.mp3")))
        {
            host.broadcasts.clear();
            run("DOWNLOAD FROM_URI=" + uri);
            assertEquals(1, sent("ERROR").size());
            // The ERROR event names the sound by its URI in FILE.
            assertEquals(uri, extra(sent("ERROR").get(0), "FILE"));
            assertTrue(extra(sent("ERROR").get(0), "ERROR_MESSAGE").contains(uri.endsWith("html") ? "text/html" : "404"));
            assertEquals(ERROR, service.getCacheItem(uri).status);
            assertFalse(new File(service.getCachePath(uri)).exists());
            assertFalse(inForeground());
        }
    }

    @Test
    public void stoppingTheDownloaderCancelsTheDownloadAndLeavesNoFile() throws Exception
    {
        String uri = url("/slow.mp3");
        service.queueDownload(uri);
        // The downloader is delivered by hand, without settle, because settle would wait for the
        // whole 5-second slow body.
        host.deliver(shadowOf(service.getApplication()).getNextStartedService());
        // This waits until the notification shows progress, i.e. the download is under way.
        idleUntil(() -> notification() != null);
        // The foreground notification shows the file's name and its progress.
        assertEquals(service.getCacheFilename(uri), notification().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // destroy runs onDestroy, which sets the cancelled flag. The worker stops at its next
        // read.
        host.services.get(FileDownloader.class).destroy();
        idleUntil(() -> statuses(uri).contains("CANCELLED"));
        host.settle();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(uri));
        // Neither the finished file nor the ".part" file may remain.
        assertFalse(new File(service.getCachePath(uri)).exists() || new File(service.getCachePath(uri) + ".part").exists());
        assertFalse(inForeground());
    }

    /** Runs the main looper until done, while the downloader works on its own thread. */
    private void idleUntil(BooleanSupplier done) throws InterruptedException
    {
        // At most 1000 rounds of 10 ms, about 10 seconds. It returns quietly on timeout, leaving
        // the next assertion to fail.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private Notification notification()
    {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
        // Returns null until progress is above 0, so idleUntil waits past the notification posted
        // at zero progress.
        return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0 ? notification : null;
    }

    @Test
    public void deleteRemovesADownloadedSoundAndLeavesOthersAlone() throws Exception
    {
        String uri = url("/a.mp3");
        run("DOWNLOAD FROM_URI=" + uri);
        String path = service.getCachePath(uri);
        host.broadcasts.clear();
        // DELETE removes the file, clears the downloaded flag and resets the status to READY.
        // DELETED carries FROM_URI and TO_PATH.
        run("DELETE FROM_URI=" + uri);
        assertFalse(new File(path).exists() || service.isDownloaded(uri));
        assertEquals(READY, service.getCacheItem(uri).status);
        assertEquals(uri, extra(sent("DELETED").get(0), "FROM_URI"));
        assertEquals(path, extra(sent("DELETED").get(0), "TO_PATH"));

        host.broadcasts.clear();
        // Deleting a sound that was never cached sends nothing and adds no entry.
        run("DELETE FROM_URI=" + url("/b.mp3"));
        assertTrue(host.broadcasts.isEmpty());
        assertFalse(service.isCached(url("/b.mp3")));
    }

    @Test
    public void aFileThatCannotBeDeletedIsAnError() throws Exception
    {
        String uri = url("/a.mp3");
        run("DOWNLOAD FROM_URI=" + uri);
        File file = new File(service.getCachePath(uri));
        // The file is swapped for a non-empty directory, so File.delete on that path fails.
        assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
        // deleteCache returns true at once. The failure only arrives as an ERROR event after
        // settle has run the pending work.
        assertTrue(service.deleteCache(uri));
        host.settle();
        assertEquals(uri, extra(sent("ERROR").get(0), "FILE"));
        assertEquals("Unable to delete file " + file, extra(sent("ERROR").get(0), "ERROR_MESSAGE"));
        // A failed delete leaves the item marked downloaded.
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    public void anIndexIsSavedWhenAskedOrChangedAndComesBackAfterARestart() throws Exception
    {
        run("LOAD_CACHE FILENAME=index");
        // Loading a missing index answers ERROR, not LOADED.
        assertEquals(1, sent("ERROR").size());
        assertTrue(sent("LOADED").isEmpty());
        // SAVE_CACHE without FILENAME still writes the loaded index, creating its file.
        run("SAVE_CACHE");
        assertTrue(service.getFileStreamPath("index").exists());
        String uri = url("/a.mp3");
        run("DOWNLOAD FROM_URI=" + uri);
        // The finished download saved the index by itself, making two SAVED events.
        assertEquals(2, sent("SAVED").size());
        // Nothing changed since the last save, so ONLY_IF_CHANGED writes nothing.
        run("SAVE_CACHE ONLY_IF_CHANGED=true");
        assertEquals(2, sent("SAVED").size());
        Thread.sleep(2);
        service.setProgress(uri, 7);
        // A change made while a save is under way is saved by the next one.
        host.deliver(host.command("SAVE_CACHE"));
        Thread.sleep(2);
        run("SET_ITEM FROM_URI=" + uri + " STATUS=READY");
        run("SAVE_CACHE ONLY_IF_CHANGED=true");
        // The third save is the SAVE_CACHE sent without settle, and the fourth is the
        // ONLY_IF_CHANGED one after SET_ITEM.
        assertEquals(4, sent("SAVED").size());

        String path = service.getCachePath(uri);
        // Removing the controller makes the next START build a new instance. Clearing the registry
        // mimics a new process, so only the file can restore the items.
        host.services.remove(AudioCacheService.class).destroy();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        service = host.deliver(host.command("START"));
        run("LOAD_CACHE FILENAME=index");
        assertEquals("index", extra(sent("LOADED").get(0), "FILENAME"));
        assertTrue(service.isDownloaded(uri));
        assertEquals(path, service.getCachePath(uri));
        assertEquals(READY, service.getCacheItem(uri).status);
        assertEquals(7, service.getCacheItem(uri).progress);
    }

    @Test
    public void mergeBringsAnotherIndexInAndDeletesItsFile() throws Exception
    {
        run("LOAD_CACHE FILENAME=index");
        File other = service.getFileStreamPath("other");
        try (FileWriter writer = new FileWriter(other))
        {
            // One line in the index format: URI, path, status, progress and keep-cached flag,
            // separated by tabs.
            writer.write("http://example/tone.wav\t/sounds/tone.wav\tDOWNLOADED\t100\ttrue\n");
        }
        // Because the line names AudioCacheLoader, command builds
        // PACKAGE.AudioCacheLoader.action.MERGE aimed at that class.
        run("AudioCacheLoader MERGE FILENAME=other MERGE_AND_DELETE=true");
        assertEquals("other", extra(sent("LOADED").get(0), "FILENAME"));
        assertTrue(service.isDownloaded("http://example/tone.wav"));
        assertEquals("/sounds/tone.wav", service.getCachePath("http://example/tone.wav"));
        // MERGE_AND_DELETE removes the merged file, and the service then records the name as not
        // found.
        assertFalse(other.exists());
        assertTrue(AudioCacheService.wasNotFound(service, "other"));
        run("SAVE_CACHE");
        // The merged item reaches disk with the next save of "index".
        assertTrue(AudioCacheMap.read(service.getFileStreamPath("index")).isDownloaded("http://example/tone.wav"));

        // A missing file is only recorded.
        host.broadcasts.clear();
        // A missing file is only recorded: wasNotFound is true and no event is sent.
        run("AudioCacheLoader MERGE FILENAME=gone MERGE_AND_DELETE=true");
        assertTrue(AudioCacheService.wasNotFound(service, "gone"));
        assertTrue(host.broadcasts.isEmpty());
    }

    @Test
    public void aDownloadFinishedForAnotherIndexIsRecordedInThatIndexFile() throws Exception
    {
        run("LOAD_CACHE FILENAME=first");
        String uri = url("/a.mp3");
        // No settle here, so the download is still in flight when a second index is loaded. Its
        // completion must go to the first index's file.
        host.deliver(host.command("DOWNLOAD FROM_URI=" + uri + " AUTOPLAY=true AUTOPLAY_INTENT=play"));
        run("LOAD_CACHE FILENAME=second");
        // Read from disk, because "first" is no longer the loaded index.
        AudioCacheMap first = AudioCacheMap.read(service.getFileStreamPath("first"));
        assertTrue(first.isDownloaded(uri));
        assertEquals(DOWNLOADED, first.getCacheItem(uri).status);
        assertEquals(uri, extra(sent("DOWNLOADED").get(0), "FROM_URI"));
        assertEquals(first.getCachePath(uri), extra(sent("DOWNLOADED").get(0), "TO_PATH"));
        assertTrue(new File(first.getCachePath(uri)).exists());
        // AUTOPLAY_INTENT=play was parsed into a PendingIntent, and sending it shows up as a
        // broadcast named play.
        assertEquals("play", shadowOf(service.getApplication()).getBroadcastIntents().get(0).getAction());
        // The sound is absent from the loaded second index, and the service has left the
        // foreground.
        assertFalse(service.isCached(uri) || inForeground());
    }
}
