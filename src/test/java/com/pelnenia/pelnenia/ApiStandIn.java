/*
 * A JUnit rule that gives each test its own NewsApiServer over a temporary copy of the
 * stubs/newsapi/data files, so edits made by one test don't reach the next. Before the test it
 * copies the files, starts the server and clears the static instance field of three singletons by
 * reflection. After the test it stops the server and drains the main looper. await lets a test
 * wait for results the app delivers on the main looper.
 */
package com.pelnenia.pelnenia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.push.PushManager;
import com.pelnenia.pelnenia.widget.WidgetArticles;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import newsapi.NewsApiServer;

/**
 * Runs the news API stand-in on a copy of its data for one test, with fresh API, push and widget singletons.
 */
public class ApiStandIn extends ExternalResource {
    public Path data;
    public NewsApiServer server;

    @Override
    protected void before() throws Throwable {
        data = Files.createTempDirectory("newsapi");
        // Files.list is closed by try-with-resources; only the entries directly inside the folder
        // are copied.
        try (var files = Files.list(Paths.get("stubs/newsapi/data"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(file.getFileName()));
            }
        }
        startServer();
        for (Class<?> singleton : new Class<?>[]{WebServiceHelper.class, PushManager.class, WidgetArticles.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            // The target is null because the field is static; this clears the held instance.
            instance.set(null, null);
        }
    }

    public void startServer() throws IOException {
        server = new NewsApiServer(data, NewsApiServer.DEFAULT_PORT);
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
        // Requests still under way now fail; their callbacks run here, not in the next test.
        long end = System.currentTimeMillis() + 5000;
        boolean running;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            pause(20);
            running = false;
            // OkHttp names its request threads with this prefix, so any such live thread means a
            // call is still under way.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                running |= thread.getName().startsWith("OkHttp http");
            }
        } while (running && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rewrites one data file of the stand-in. */
    public void edit(String file, UnaryOperator<String> change) throws IOException {
        Path path = data.resolve(file);
        // Reads and writes the whole file as UTF-8, replacing its contents with the changed text.
        Files.write(path, change.apply(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive there. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Fails once 15 seconds have passed; the sleep lets background threads post their
            // results between idles.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            pause(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
