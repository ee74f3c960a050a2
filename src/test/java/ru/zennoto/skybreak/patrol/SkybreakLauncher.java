/*
 * The start: Robolectric stands in for the Android host. Starts the sync and shop stand-ins,
 * launches SkybreakActivity from the manifest's launcher intent, delivers the steps given in the
 * "steps" property (separated by ';') and after each one writes the screen to target/screens:
 *   tap:X,Y  down:X,Y  drag:X,Y,MS  up  type:TEXT  back  positive  negative  neutral  pick:N  wait:MS
 * Frames are drawn only as the steps move the clock, so wait:MS and drag run MS of the game's time.
 * The QA extras qa_stage and qa_tick are passed on when given as properties, and "qualifiers"
 * (e.g. ru) sets the device's configuration.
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
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SkybreakLauncher {
    private SkybreakActivity activity;
    private int toasts;
    private int logs;
    private Dialog printed;
    /** The held finger: when it went down, the window it touches and where it is; downTime -1 when none. */
    private long downTime = -1;
    private View held;
    private float fingerX, fingerY;

    @Test public void run() throws Exception {
        try (StubServers servers = StubServers.start()) {
            // Robolectric's player never finishes a looping track in a run: its restart at the end spins.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
            if (System.getProperty("qualifiers") != null)
                RuntimeEnvironment.setQualifiers("+" + System.getProperty("qualifiers"));
            // Frames come only as the clock moves on, one per frame delay.
            ShadowChoreographer.setPaused(true);
            Context app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (System.getProperty("qa_stage") != null)
                launcher.putExtra("qa_stage", Long.parseLong(System.getProperty("qa_stage")));
            if (System.getProperty("qa_tick") != null)
                launcher.putExtra("qa_tick", Integer.parseInt(System.getProperty("qa_tick")));
            activity = Robolectric.buildActivity(SkybreakActivity.class, launcher).setup().get();
            pass(ShadowChoreographer.getFrameDelay().toMillis());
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
        String[] at = argument.split(",");
        if (step.startsWith("tap:") || step.startsWith("down:")) {
            // One finger: a held one lifts first.
            if (downTime >= 0) touch(MotionEvent.ACTION_UP);
            held = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
            downTime = SystemClock.uptimeMillis();
            fingerX = Float.parseFloat(at[0]);
            fingerY = Float.parseFloat(at[1]);
            touch(MotionEvent.ACTION_DOWN);
            if (step.startsWith("tap:")) touch(MotionEvent.ACTION_UP);
        } else if (step.startsWith("drag:") && downTime >= 0) {
            // The held finger moves in a straight line, one move a frame.
            float fromX = fingerX, fromY = fingerY, toX = Float.parseFloat(at[0]), toY = Float.parseFloat(at[1]);
            long duration = Long.parseLong(at[2]), frame = ShadowChoreographer.getFrameDelay().toMillis();
            for (long spent = 0; spent < duration; ) {
                long slice = Math.min(frame, duration - spent);
                pass(slice);
                spent += slice;
                fingerX = fromX + (toX - fromX) * spent / duration;
                fingerY = fromY + (toY - fromY) * spent / duration;
                touch(MotionEvent.ACTION_MOVE);
            }
        } else if (step.equals("up") && downTime >= 0) {
            touch(MotionEvent.ACTION_UP);
        } else if (step.startsWith("pick:") && dialog instanceof AlertDialog alert) {
            shadowOf(alert).clickOnItem(Integer.parseInt(argument));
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
            System.out.println("unknown step, or no finger, dialog or list for it: " + step);
        }
        pass(step.startsWith("wait:") ? Long.parseLong(argument) : step.startsWith("drag:") ? 0 : 200);
    }

    /** Sends the held finger's event to its window; a lift ends the hold. */
    private void touch(int action) {
        int[] origin = origin(held);
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                fingerX - origin[0], fingerY - origin[1], 0);
        held.dispatchTouchEvent(event);
        event.recycle();
        if (action == MotionEvent.ACTION_UP) downTime = -1;
    }

    /** The worker threads (sync, shop) answer in real time, the game's clock runs with the looper. */
    private static void pass(long millis) throws InterruptedException {
        for (long spent = 0; spent < millis; spent += 20) {
            long slice = Math.min(20, millis - spent);
            Thread.sleep(slice);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice));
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
        if (dialog instanceof AlertDialog alert && dialog != printed) {
            ShadowAlertDialog shown = shadowOf(alert);
            System.out.println("  dialog: " + shown.getTitle() + (TextUtils.isEmpty(shown.getMessage()) ? "" : " / " + shown.getMessage()));
            CharSequence[] items = alert.getListView() != null ? shown.getItems() : null;
            for (int item = 0; items != null && item < items.length; item++)
                System.out.println("    pick:" + item + " " + items[item]);
        }
        printed = dialog;
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            System.out.println("  started: " + started.getAction() + " " + started.getData());
        List<ShadowLog.LogItem> entries = ShadowLog.getLogsForTag("Skybreak");
        for (ShadowLog.LogItem log : entries.subList(logs, entries.size())) System.out.println("  log: " + log.msg);
        logs = entries.size();
    }
}
