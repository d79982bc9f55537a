/*
 * Checks that ScrimInsetsFrameLayout and ScrimInsetsLinearLayout, given a red insetForeground,
 * draw nothing until insets arrive. After that, they must paint red into exactly the edge bands
 * the insets cover and leave the middle transparent. Each test renders the layout into a 100×100
 * bitmap and compares every pixel, once before and once after fitSystemWindows.
 */
package com.ralsator.sourateyasinmustaphalahouni;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Xml;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas drawing land in the bitmap's pixels, which the per-pixel
 * checks read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    /**
     * Measures and lays out at exactly 100×100 so the far band edges sit at 100 minus the right
     * and bottom insets, then draws into a new ARGB_8888 bitmap whose pixels start transparent.
     */
    private static Bitmap render(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void assertPaintsOnlyInsetBands(View layout, Rect insets, boolean expectPaint) {
        Bitmap bitmap = render(layout);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                // With Rect(5, 10, 15, 20), band pixels are x 0–4 and 85–99, or y 0–9 and 80–99;
                // everything else must stay transparent.
                boolean inBand = x < insets.left || x >= 100 - insets.right
                        || y < insets.top || y >= 100 - insets.bottom;
                // When expectPaint is false, every pixel, band or not, must be transparent.
                int expected = expectPaint && inBand ? Color.RED : Color.TRANSPARENT;
                assertEquals("pixel " + x + "," + y, expected, bitmap.getPixel(x, y));
            }
        }
    }

    private static Robolectric.AttributeSetBuilder scrimAttributes() {
        // #FFFF0000 is opaque red, the same int as Color.RED, so band pixels compare exactly.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FFFF0000");
    }

    @Test
    public void frameLayoutPaintsScrimIntoInsetBandsOnlyOnceInsetsArrive() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(
                RuntimeEnvironment.getApplication(), scrimAttributes().build());
        Rect insets = new Rect(5, 10, 15, 20);
        // The same Rect is checked before fitSystemWindows is called, which proves nothing is
        // painted without insets.
        assertPaintsOnlyInsetBands(layout, insets, false);
        layout.fitSystemWindows(insets);
        assertPaintsOnlyInsetBands(layout, insets, true);
    }

    @Test
    public void linearLayoutPaintsScrimIntoInsetBandsOnlyOnceInsetsArrive() {
        ScrimInsetsLinearLayout layout = new ScrimInsetsLinearLayout(
                RuntimeEnvironment.getApplication(), scrimAttributes().build());
        // Only top and bottom bands here (25 and 30), so the left and right edge columns of the
        // middle stay clear.
        Rect insets = new Rect(0, 25, 0, 30);
        assertPaintsOnlyInsetBands(layout, insets, false);
        layout.fitSystemWindows(insets);
        assertPaintsOnlyInsetBands(layout, insets, true);
    }
}
