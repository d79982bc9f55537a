package com.ralsator.sourateyasinmustaphalahouni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Podcast27274 as a user runs it, through the real services and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27274Test {
    static final String P = "com.ralsator.sourateyasinmustaphalahouni.";

    /** The app's services as Android runs them: one instance each, bound and started. */
    static class Services {
        final Application app = RuntimeEnvironment.getApplication();
        final Map<Class<?>, Service> running = new HashMap<>();
        int startId;

        Services() {
            bind(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
            bind(AudioCacheService.class, P + "AudioCache.action.START", null);
        }

        /** Robolectric hands out a binder by the bind intent (action and component). */
        private void bind(Class<? extends Service> type, String... actions) {
            Service service = Robolectric.buildService(type).create().get();
            running.put(type, service);
            for (String action : actions) {
                Intent intent = new Intent(action, null, app, type);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        intent.getComponent(), service.onBind(intent));
            }
        }

        /** Delivers what was passed to startService to the service, creating it on first use. */
        void run() throws Exception {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                Service service = running.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create().get();
                    running.put(type, service);
                }
                service.onStartCommand(intent, 0, ++startId);
            }
        }

        /** Runs the services and the main looper until the condition holds (at most 20 s). */
        void waitFor(Callable<Boolean> condition) throws Exception {
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
                run();
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
            throw new AssertionError("timed out");
        }

        void idle() throws Exception {
            waitFor(() -> true);
        }

        /** Opens the list screen and waits for the feed's three episodes. */
        Podcast27274 openList() throws Exception {
            final Podcast27274 activity = Robolectric.buildActivity(Podcast27274.class).setup().get();
            final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            return activity;
        }
    }

    private static StubServer server;

    /** Other checkouts on this machine may hold the port for a while: wait for it. */
    @BeforeClass
    public static void startServer() throws Exception {
        for (int n = 0; server == null; n++) {
            try {
                server = StubServer.start(StubServer.PORT);
            } catch (BindException e) {
                if (n == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    private Services services;

    @Before
    public void setUp() {
        services = new Services();
    }


    @Test
    public void opensWithTitleAndTheFeedsEpisodes() throws Exception {
        Podcast27274 activity = services.openList();
        assertEquals("Podcast", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        TextView title = (TextView) list.getChildAt(0).findViewById(R.id.row_title);
        assertEquals("Episode 3", title.getText().toString());
    }
}
