/*
 * Tests ImageLoader against a local HTTP server that serves a small PNG. Counting server hits
 * shows the memory and file caches at work. The other tests check that a rounded load leaves the
 * unrounded bitmap cached and that a failed load is fetched again for the same view. load() asks
 * the loader to fill an ImageView and pumps the main looper until a bitmap appears, asserting that
 * one did.
 */
package com.melnenia.lib.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    // a 2x2 PNG
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==");

    @Test
    public void loadsFromServerThenFromMemoryAndFileCache() throws Exception {
        // Counts requests that reach the server; the cache test expects exactly one across three
        // loads.
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.png", ex -> {
            hits.incrementAndGet();
            ex.sendResponseHeaders(200, PNG.length);
            ex.getResponseBody().write(PNG);
            // close() ends the exchange so the client sees a complete response.
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png";
            // The same loader is reused for all three loads so that its caches carry over from one
            // to the next.
            ImageLoader loader = ImageLoader.getImageLoader(RuntimeEnvironment.getApplication());
            Bitmap first = load(loader, url, false);
            // The same object comes back, so the second load was served from memory.
            assertSame(first, load(loader, url, false)); // memory cache
            loader.clearCache();
            // After clearCache() a new bitmap object comes back, but the server still has only one
            // hit, so it was read from the file cache.
            assertNotSame(first, load(loader, url, false)); // file cache
            assertEquals(1, hits.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void memoryCacheAnswersNullForNullId() {
        // A null id gives null instead of throwing.
        assertNull(new MemoryCache().get(null));
    }

    @Test
    public void roundedLoadLeavesUnroundedBitmapInMemoryCache() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/r.png", ex -> {
            ex.sendResponseHeaders(200, PNG.length);
            ex.getResponseBody().write(PNG);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/r.png";
            ImageLoader loader = ImageLoader.getImageLoader(RuntimeEnvironment.getApplication());
            Bitmap rounded = load(loader, url, true);
            // The plain load gets a different bitmap from the rounded one.
            assertNotSame(rounded, load(loader, url, false)); // the memory cache holds the unrounded one
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedLoadIsTriedAgainForTheSameView() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/f.png", ex -> {
            // The first request gets 500 with no body (length -1); later requests get the PNG.
            boolean fail = hits.incrementAndGet() == 1;
            ex.sendResponseHeaders(fail ? 500 : 200, fail ? -1 : PNG.length);
            if (!fail) ex.getResponseBody().write(PNG);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/f.png";
            ImageLoader loader = ImageLoader.getImageLoader(RuntimeEnvironment.getApplication());
            ImageView view = new ImageView(RuntimeEnvironment.getApplication());
            // First attempt. The loop pumps the looper until the view has no drawable, for at most
            // 100 rounds.
            loader.loadBitmap(url, view, 0, false);
            for (int i = 0; i < 100 && view.getDrawable() != null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            // The same view is loaded again, and this load has to reach the server a second time,
            // which gives two hits.
            load(loader, url, false, view);
            assertEquals(2, hits.get());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Uses a new ImageView each time so that no earlier request on a view interferes.
     */
    private static Bitmap load(ImageLoader loader, String url, boolean rounded) throws InterruptedException {
        return load(loader, url, rounded, new ImageView(RuntimeEnvironment.getApplication()));
    }

    private static Bitmap load(ImageLoader loader, String url, boolean rounded, ImageView view) throws InterruptedException {
        loader.loadBitmap(url, view, 0, rounded);
        // Up to 200 rounds, each advancing the looper 20 ms and sleeping 20 ms, give the loading
        // thread time to deliver the bitmap to the view.
        for (int i = 0; i < 200 && ((BitmapDrawable) view.getDrawable()).getBitmap() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertNotNull(b);
        return b;
    }
}
