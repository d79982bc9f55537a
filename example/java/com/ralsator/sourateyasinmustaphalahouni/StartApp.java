package com.ralsator.sourateyasinmustaphalahouni;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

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
    private final AppHost host = new AppHost(30000);

    @Test
    public void start() throws Exception {
        StubServer server = AppHost.serve(StubServer.PORT);
        try {
            // The services the screens bind answer with their own binders, as Android would hand them.
            host.bind(AudioService.class, PREFIX + "audio.action.START", null);
            host.bind(AudioCacheService.class, PREFIX + "AudioCache.action.START", null);
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
            List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(main, 0);
            for (ResolveInfo entry : entries) {
                Intent launch = new Intent(main).setClassName(host.app, entry.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Activity screen = host.open(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch);
                // Runs the main looper and the started services until the list has rows and a second has passed.
                RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
                long settled = System.currentTimeMillis() + 1000;
                host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                        && System.currentTimeMillis() > settled);
                AppHost.layout(screen.getWindow().getDecorView(), 720, 1280);
                show(screen, list);
            }
        } finally {
            host.close();
            server.stop();
        }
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
