package com.ralsator.sourateyasinmustaphalahouni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does Android's part for the app under Robolectric: binds answer with the services' own binders,
 * started services get their intents (one instance per class), screens and services end as Android
 * ends them, and local broadcasts can be recorded.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    final List<ActivityController<?>> screens = new ArrayList<>();
    /** The actions of the start intents delivered, and the broadcasts recorded. */
    final List<String> started = new ArrayList<>();
    final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private final long timeoutMillis;
    private int startId;

    AppHost(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /** The track arrays name a fixed port, which another test run on this machine may hold a while. */
    static StubServer serve(int port) throws Exception {
        for (int n = 0; ; n++) {
            try {
                return StubServer.start(port);
            } catch (BindException e) {
                if (n == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Records the local broadcasts of these actions (in the default category, as the app sends them). */
    AppHost record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        return this;
    }

    /** The running instance of the service, created on first use. */
    <T extends Service> T service(Class<T> type, Intent intent) {
        if (!services.containsKey(type)) {
            services.put(type, Robolectric.buildService(type, intent).create());
        }
        return type.cast(services.get(type).get());
    }

    /** Robolectric hands out a binder by the bind intent (action, none where null, and component). */
    <T extends Service> T bind(Class<T> type, String... actions) {
        T service = service(type, null);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), service.onBind(intent));
        }
        return service;
    }

    AudioService audio() {
        return service(AudioService.class, null);
    }

    AudioCacheService cache() {
        return service(AudioCacheService.class, null);
    }

    /** Delivers what was passed to startService to the service. */
    void run() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            // Robolectric lists bind intents here too; the cache is bound, never started, without an action.
            if (type == AudioCacheService.class && intent.getAction() == null) {
                continue;
            }
            started.add(intent.getAction());
            service(type, intent).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the main looper and the services until the condition holds; false once the time is up. */
    boolean until(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + timeoutMillis; System.currentTimeMillis() < end; ) {
            // Connections already asked for are made before the next start intents arrive.
            shadowOf(Looper.getMainLooper()).idle();
            run();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        if (!until(condition)) {
            throw new AssertionError("timed out; started " + started + ", received " + received);
        }
    }

    void idle() throws Exception {
        waitFor(() -> true);
    }

    /** Lets time pass on the main looper (playback moves on). */
    void advance(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }

    <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        idle();
        return controller.get();
    }

    /** The active network as the app's connectivity checks see it: connected, of this type. */
    void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The user leaves the screen and comes back; waits for the background task it keeps in the field. */
    void leaveAndReturn(int screen, String taskField) throws Exception {
        ActivityController<?> controller = screens.get(screen);
        controller.pause().stop().restart().resume();
        waitFor(() -> ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(controller.get(), taskField)
                .getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Chooses an item of the screen's options menu, as a user can only when it is there and shown. */
    static void chooseOption(Activity activity, int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem item = menu.findItem(id);
        if (item == null || !item.isVisible()) {
            throw new AssertionError("option " + activity.getResources().getResourceEntryName(id) + " not shown");
        }
        menu.performIdentifierAction(id, 0);
    }

    static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** Services keep static state (the running instance), so none may outlive its test. */
    void stopServices() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    /** Screens, services and the recorder end, so none hears the next test's broadcasts. */
    void close() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        stopServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }
}
