/*
 * Runs the app on this machine with Robolectric as its device, as a host or as a viewer, in a
 * process that stays up and takes the user's actions as typed lines:
 *   click <label>            clicks the shown button (or view) whose text is <label>
 *   type <label> = <text>    puts <text> into the shown field whose hint is <label>
 *   show                     prints the texts of the shown views
 *   screenshot <file.png>    saves a picture of the Activity
 *   quit
 * The app's settings point at the stub servers on 127.0.0.1 (-Drelay, -Drendezvous ports).
 * It runs on a phone-sized display. Robolectric has no screen and no MediaProjection, so this runner does the device's part only:
 * it grants the capture request, starts the service the app asks for, and hands the host's
 * CaptureEngine the pixels of the host's own Activity as its screen.
 * Not a test: surefire leaves it out; the README gives the command.
 */
package com.drareto.ozekidesk.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class ConsoleRunner {
    private MainActivity activity;
    private ServiceController<HostService> service;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeskSettings.saveServerAddresses(context, "127.0.0.1", Integer.getInteger("relay", 9013),
                "127.0.0.1", Integer.getInteger("rendezvous", 9014));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        boolean host = "host".equals(System.getProperty("role", "viewer"));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        lines.add(host ? "click Start sharing" : "click Control");
        lines.add("show");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception ignored) {
                // Input closed.
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(300, TimeUnit.MILLISECONDS);
            if ("quit".equals(line)) break;
            if (line != null && !line.isEmpty()) {
                try {
                    System.out.println(execute(line));
                } catch (Exception e) {
                    System.out.println("Failed: " + e);
                }
            }
            actAsDevice();
        }
        if (service != null) service.destroy();
        activity.finish();
    }

    private String execute(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String argument = words.length > 1 ? words[1].trim() : "";
        View root = activity.getWindow().getDecorView();
        switch (words[0]) {
            case "click": {
                View view = find(root, argument);
                if (view == null) return "No control labelled " + argument;
                view.performClick();
                return "Clicked " + argument;
            }
            case "type": {
                String[] parts = argument.split("\\s*=\\s*", 2);
                View view = find(root, parts[0]);
                if (!(view instanceof EditText) || parts.length < 2) return "No field labelled " + parts[0];
                ((EditText) view).setText(parts[1]);
                return "Typed into " + parts[0];
            }
            case "show": {
                StringBuilder texts = new StringBuilder();
                collectTexts(root, texts);
                return texts.toString().trim();
            }
            case "screenshot": {
                try (OutputStream out = new FileOutputStream(argument.isEmpty() ? "screenshot.png" : argument)) {
                    render(root).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return "Saved " + (argument.isEmpty() ? "screenshot.png" : argument);
            }
            default:
                return "Commands: click <label>, type <label> = <text>, show, screenshot <file>, quit";
        }
    }

    /** Grants the capture request, runs the service the app starts or stops, and gives the screen. */
    private void actAsDevice() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request != null) shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        Intent started = Shadows.shadowOf(activity).getNextStartedService();
        if (started != null && service == null) {
            service = Robolectric.buildService(HostService.class, started).create().startCommand(0, 1);
        }
        if (Shadows.shadowOf(activity).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        CaptureEngine capture = HostService.capture;
        if (service != null && capture != null) capture.publish(render(activity.getWindow().getDecorView()));
    }

    private static Bitmap render(View root) {
        Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        return picture;
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String value = text.getText().toString();
            if (!value.isEmpty()) texts.append(value).append('\n');
            else if (text.getHint() != null) texts.append('[').append(text.getHint()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The first shown view whose text contains, or hint starts with, the given label. */
    static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().toString().contains(label)
                    || (text.getHint() != null && text.getHint().toString().startsWith(label))) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
