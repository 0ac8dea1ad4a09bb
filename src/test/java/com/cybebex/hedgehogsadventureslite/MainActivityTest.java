/*
 * Launching MainActivity leads, once the plugin is ready, to a started PurchaseActivity intent.
 * The test catches that intent, checks that exactly one status request reached the server process,
 * then runs PurchaseActivity with the same intent and inspects the dialog it shows. Before reading
 * the dialog it waits for the served game images and for the carousel's first image to load, so
 * the printed texts and the PNG show the finished screen.
 */
package com.cybebex.hedgehogsadventureslite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sylatia.sdk.PurchaseActivity;
import com.sylatia.sdk.R;
import com.sylatia.sdk.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the example game against the stand-in and shows what the player sees: it prints the
 * purchase dialog's texts and writes its screenshot to target/example-game.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void gameShowsThePurchaseDialogOncePluginIsReady() throws Exception {
        // Count of server lines printed so far; linesSince only searches after it, so earlier
        // tests' requests are not counted.
        int from = SdkTestSupport.standIn().size();
        // Reset before the activity is built, so the SDK singletons attach to this test's
        // application.
        SdkTestSupport.resetSdk();
        Application app = RuntimeEnvironment.getApplication();

        Robolectric.buildActivity(MainActivity.class).setup();
        // The purchase activity is started asynchronously; waitFor keeps running the main looper
        // until the intent appears.
        SdkTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, SdkTestSupport.linesSince(from, "/status -> 200").size());

        SdkTestSupport.awaitGameImages();
        Robolectric.buildActivity(PurchaseActivity.class, intent).setup();
        // PurchaseActivity presents its content in a dialog, so views are looked up on the dialog
        // rather than on the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView carousel = dialog.findViewById(R.id.game_image_rc);
        // The first carousel child is an ImageView whose drawable stays null until its image has
        // loaded.
        SdkTestSupport.waitFor(() -> ((ImageView) carousel.getChildAt(0)).getDrawable() != null);
        // Runs tasks posted up to one second ahead so the layout settles before drawing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        for (int id : new int[] {R.id.purchase_title_tv, R.id.benefits_tv, R.id.additional_benefits_tv, R.id.act_btn, R.id.about_sylatia_tv}) {
            System.out.println("dialog: " + ((TextView) dialog.findViewById(id)).getText());
        }
        View screen = dialog.getWindow().getDecorView();
        // The decor view must already be laid out to have a size; the class's NATIVE graphics mode
        // makes the Canvas produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/example-game.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals("Play Hedgehogs Adventures Lite without limits",
                ((TextView) dialog.findViewById(R.id.purchase_title_tv)).getText().toString());
        assertEquals("TRY 7 DAYS FOR FREE", ((TextView) dialog.findViewById(R.id.act_btn)).getText().toString());
    }
}
