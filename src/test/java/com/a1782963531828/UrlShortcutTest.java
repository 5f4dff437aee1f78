/*
 * Checks that UrlShortcut deletions and HoverBallManager positions persist, by reading them back
 * through fresh instances. Also checks that HoverBallView paints each style's background, sampling
 * pixels of the view drawn into a bitmap. The shortcut test also checks the dialog reached through
 * the app's menu when the list is empty.
 */
package com.a1782963531828;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.a1782963531828.util.UrlShortcut;
import com.a1782963531828.view.HoverBallManager;
import com.a1782963531828.view.HoverBallView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UrlShortcutTest {

    @Test
    public void deletingShiftsTheRestIgnoresBadIndexesAndAnEmptyListShowsTheInfoDialog() {
        LaunchedApp app = LaunchedApp.withHoverBall();
        UrlShortcut shortcuts = new UrlShortcut(app.activity);
        // The list held two entries before this save, so Docs becomes the third, at index 2.
        shortcuts.saveShortcut("Docs", "https://docs.example");

        // Index 3 is past the end and -1 is below it; both are ignored, leaving three entries.
        shortcuts.deleteShortcut(3);
        shortcuts.deleteShortcut(-1);
        shortcuts.deleteShortcut(0);
        List<String[]> left = shortcuts.getShortcuts();
        assertEquals(2, left.size());
        // Deleting index 0 shifts Docs from index 2 to index 1.
        assertArrayEquals(new String[] {"Docs", "https://docs.example"}, left.get(1));

        shortcuts.deleteShortcut(0);
        shortcuts.deleteShortcut(0);
        // A new UrlShortcut sees the empty list, so deletions are stored rather than only kept in
        // the instance.
        assertEquals(0, new UrlShortcut(app.activity).getShortcuts().size());
        app.choose("快捷网址列表");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("暂无快捷网址, 请先添加", message.getText().toString());
    }

    @Test
    public void hoverBallPositionIsKeptAcrossManagers() {
        LaunchedApp app = new LaunchedApp();
        new HoverBallManager(app.activity).setPosition(30, 40);

        HoverBallManager later = new HoverBallManager(app.activity);
        assertEquals(30, later.getPositionX());
        assertEquals(40, later.getPositionY());
    }

    /**
     * Lays the view out at 200 by 200, draws it into a bitmap and reads the pixel at fractions of
     * that size; (0.5, 0.15) reads pixel (100, 30). Measure and layout come first so the view has
     * a size when drawn.
     */
    private static int backgroundOf(HoverBallView ball, float x, float y) {
        int size = 200;
        ball.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        ball.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        ball.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) (x * size), (int) (y * size));
    }

    @Test
    public void hoverBallStylesPaintTheirBackgrounds() {
        LaunchedApp app = new LaunchedApp();
        // Styles 1, 3 and 4 paint flat colors, and style 5's two diagonal samples differ. The
        // unlisted style 9 paints the same half-transparent black as style 1.
        assertEquals(0x80000000, backgroundOf(new HoverBallView(app.activity, 1), 0.5f, 0.15f));
        assertEquals(0xFF2196F3, backgroundOf(new HoverBallView(app.activity, 3), 0.5f, 0.15f));
        assertEquals(0xFFF44336, backgroundOf(new HoverBallView(app.activity, 4), 0.5f, 0.15f));
        HoverBallView gradient = new HoverBallView(app.activity, 5);
        assertNotEquals(backgroundOf(gradient, 0.2f, 0.3f), backgroundOf(gradient, 0.8f, 0.7f));
        assertEquals(0x80000000, backgroundOf(new HoverBallView(app.activity, 9), 0.5f, 0.15f));

        HoverBallView restyled = new HoverBallView(app.activity, 1);
        // Drawing once before setStyle shows that a restyle after a draw still changes the
        // background, first to an opaque gradient and then to flat blue.
        backgroundOf(restyled, 0.5f, 0.15f);
        restyled.setStyle(5);
        assertEquals(0xFF, Color.alpha(backgroundOf(restyled, 0.2f, 0.3f)));
        assertNotEquals(backgroundOf(restyled, 0.2f, 0.3f), backgroundOf(restyled, 0.8f, 0.7f));
        restyled.setStyle(3);
        assertEquals(0xFF2196F3, backgroundOf(restyled, 0.5f, 0.15f));
    }
}
