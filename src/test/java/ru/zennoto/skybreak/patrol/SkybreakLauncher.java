/*
 * The start: Robolectric stands in for the Android host. Starts the sync and shop stand-ins,
 * launches SkybreakActivity from the manifest's launcher intent, delivers the steps given in the
 * "steps" property (separated by ';') and after each one writes the screen to target/screens:
 *   tap:X,Y  type:TEXT  back  positive  negative  neutral  wait:MS
 * The QA extras qa_stage and qa_tick are passed on when given as properties.
 * Run: mvn -q test -Dtest=SkybreakLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="..."
 */
package ru.zennoto.skybreak.patrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SkybreakLauncher {
    private SkybreakActivity activity;
    private int toasts;

    @Test public void run() throws Exception {
        try (StubServers servers = StubServers.start()) {
            // Robolectric's player never finishes a looping track in a run: its restart at the end spins.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
            Context app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (System.getProperty("qa_stage") != null)
                launcher.putExtra("qa_stage", Long.parseLong(System.getProperty("qa_stage")));
            if (System.getProperty("qa_tick") != null)
                launcher.putExtra("qa_tick", Integer.parseInt(System.getProperty("qa_tick")));
            activity = Robolectric.buildActivity(SkybreakActivity.class, launcher).setup().get();
            String steps = System.getProperty("steps", "").trim();
            int number = 0;
            screen(number++, "start");
            for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
                perform(step.trim());
                screen(number++, step.trim());
            }
        }
    }

    /** The dialog in front of the activity, or null. */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void perform(String step) throws InterruptedException {
        Dialog dialog = dialog();
        String argument = step.substring(step.indexOf(':') + 1);
        if (step.startsWith("tap:")) {
            String[] at = argument.split(",");
            View target = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
            int[] origin = origin(target);
            float x = Float.parseFloat(at[0]) - origin[0], y = Float.parseFloat(at[1]) - origin[1];
            long now = SystemClock.uptimeMillis();
            target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        } else if (step.startsWith("type:")) {
            View focus = dialog != null ? dialog.getCurrentFocus() : activity.getCurrentFocus();
            if (focus instanceof EditText field)
                field.getText().replace(field.getSelectionStart(), field.getSelectionEnd(), argument);
            else System.out.println("no text field has the focus");
        } else if (step.equals("back")) {
            if (dialog != null) dialog.onBackPressed();
            else activity.onBackPressed();
        } else if (dialog instanceof AlertDialog alert && step.matches("positive|negative|neutral")) {
            int which = step.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                    : step.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
            alert.getButton(which).performClick();
        } else if (!step.startsWith("wait:")) {
            System.out.println("unknown step, or no dialog for it: " + step);
        }
        // The worker threads (sync, shop) answer in real time, the game's clock runs with the looper.
        long wait = step.startsWith("wait:") ? Long.parseLong(argument) : 200;
        for (long spent = 0; spent < wait; spent += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Where a window's decor view stands on the screen: a dialog is centred over the activity. */
    private int[] origin(View decor) {
        View screen = activity.getWindow().getDecorView();
        if (decor == screen) return new int[] {0, 0};
        return new int[] {(screen.getWidth() - decor.getWidth()) / 2, (screen.getHeight() - decor.getHeight()) / 2};
    }

    private void screen(int number, String step) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View decor = dialog.getWindow().getDecorView();
            int[] origin = origin(decor);
            canvas.translate(origin[0], origin[1]);
            decor.draw(canvas);
        }
        File file = new File("target/screens/step-" + number + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(step + " -> " + file);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (dialog instanceof AlertDialog alert) {
            ShadowAlertDialog shown = shadowOf(alert);
            System.out.println("  dialog: " + shown.getTitle() + (shown.getMessage() != null ? " / " + shown.getMessage() : ""));
        }
    }
}
