package com.ralsator.sourateyasinmustaphalahouni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app the way Android would, with Robolectric as its host: the stub server runs, each
 * launcher entry of the manifest is launched, the host delivers started and bound services, and
 * once a screen has settled its title and rows are printed and a screenshot is written to target/.
 * Run by `mvn -B -Pstart test` only; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final String PREFIX = "com.ralsator.sourateyasinmustaphalahouni.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(StubServer.PORT);
        try {
            // The services the screens bind answer with their own binders, as Android would hand them.
            bindable(AudioService.class, PREFIX + "audio.action.START");
            bindable(AudioCacheService.class, PREFIX + "AudioCache.action.START");
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
            for (ResolveInfo entry : entries) {
                Intent launch = new Intent(main).setClassName(app, entry.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Activity screen = Robolectric.buildActivity(
                        Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
                RecyclerView list = settle(screen);
                show(screen, list);
            }
        } finally {
            for (ServiceController<? extends Service> service : services.values()) {
                service.destroy();
            }
            server.stop();
        }
    }

    private void bindable(Class<? extends Service> type, String action) throws Exception {
        ComponentName name = new ComponentName(app, type);
        for (Intent intent : new Intent[] {new Intent(action, null, app, type), new Intent(app, type)}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(name).get().onBind(intent));
        }
    }

    private ServiceController<? extends Service> service(ComponentName name) throws Exception {
        ServiceController<? extends Service> service = services.get(name.getClassName());
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).create();
            services.put(name.getClassName(), service);
        }
        return service;
    }

    /** Runs the main looper and the started services until the list has rows (at most 30 s). */
    private RecyclerView settle(Activity screen) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int n = 0; n < 600; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists the services' own binds to the cache too; they are no starts.
                if (started.getAction() == null && started.getComponent().getClassName().endsWith(".AudioCacheService")) {
                    continue;
                }
                service(started.getComponent()).withIntent(started).startCommand(0, n + 1);
            }
            if (list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && n > 20) {
                break;
            }
            Thread.sleep(50);
        }
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        return list;
    }

    private void show(Activity screen, RecyclerView list) throws Exception {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        System.out.println("== " + screen.getClass().getSimpleName() + ": "
                + (toolbar != null ? toolbar.getTitle() : screen.getTitle()));
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + text(list.getChildAt(i)).trim());
        }
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", screen.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + png.getPath());
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
