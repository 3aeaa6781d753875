package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.allenix.tv.BuildConfig;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the TV device, whose part Robolectric (the host here) plays: it starts the
 * launcher's activity on a TV-sized screen (src/test/resources/robolectric.properties), hands the
 * app the remote's keys typed one a line on standard input, lets time pass on {@code wait N}
 * (seconds) and quits at the end of input. After each line it lets the app's background work come
 * back to the main thread and prints the screen: the activity in front and its visible texts in
 * order, the focused view marked with {@code >}; where NATIVE graphics load (Linux x86-64) it also
 * writes the screen to target/screen.png. It starts the activities the app starts and, when one
 * finishes, resumes the one below, as the device would. The TMDB stand-in of TmdbStub.java is
 * started with it. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {

    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("up", KeyEvent.KEYCODE_DPAD_UP), Map.entry("down", KeyEvent.KEYCODE_DPAD_DOWN),
            Map.entry("left", KeyEvent.KEYCODE_DPAD_LEFT), Map.entry("right", KeyEvent.KEYCODE_DPAD_RIGHT),
            Map.entry("enter", KeyEvent.KEYCODE_DPAD_CENTER), Map.entry("back", KeyEvent.KEYCODE_BACK),
            Map.entry("menu", KeyEvent.KEYCODE_MENU), Map.entry("play/pause", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
            Map.entry("play", KeyEvent.KEYCODE_MEDIA_PLAY), Map.entry("pause", KeyEvent.KEYCODE_MEDIA_PAUSE),
            Map.entry("rewind", KeyEvent.KEYCODE_MEDIA_REWIND),
            Map.entry("fast-forward", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD), Map.entry("next", KeyEvent.KEYCODE_MEDIA_NEXT));

    private static final boolean NATIVE = System.getProperty("os.name").startsWith("Linux")
            && List.of("amd64", "x86_64").contains(System.getProperty("os.arch"));

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (NATIVE) System.setProperty("robolectric.graphicsMode", "NATIVE");
        Result result = JUnitCore.runClasses(Device.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // A TV has no touch screen: its windows start out of touch mode, so views take focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        try {
            TmdbStub.start(URI.create(BuildConfig.TMDB_API_BASE).getPort(), Path.of("stubs/catalogue.txt"));
        } catch (BindException alreadyRunning) {
            System.out.println("(a TMDB stand-in already serves " + BuildConfig.TMDB_API_BASE + ")");
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        start(launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        settle();
        print();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
            line = line.trim().toLowerCase(Locale.ROOT);
            if (line.isEmpty()) continue;
            System.out.println("$ " + line);
            if (line.startsWith("wait")) {
                long millis = (long) (Double.parseDouble(line.substring(4).trim()) * 1000);
                for (long left = millis; left > 0; left -= 100) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
                    followActivities();
                }
            } else if (KEYS.containsKey(line)) {
                key(stack.peek().get(), KEYS.get(line), 0);
                key(stack.peek().get(), KEYS.get(line), -1);
            } else {
                System.out.println("Unknown line. Keys: " + String.join(", ", KEYS.keySet()) + "; or wait N");
                continue;
            }
            settle();
            print();
        }
        System.out.println(stack.isEmpty() ? "(the app has closed)" : "(end of input)");
    }

    /**
     * A key press (its repeat count) or, with -1, its release, delivered to the window as the
     * device's input does, so that focus moves on arrows no view takes.
     */
    public static void key(Activity activity, int code, int repeat) {
        View decor = activity.getWindow().getDecorView();
        ViewRootImpl root = decor.getViewRootImpl();
        if (!activity.hasWindowFocus()) root.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's Activity.getCurrentFocus() answers only what it was told.
        shadowOf(activity).setCurrentFocus(decor.findFocus());
        long now = SystemClock.uptimeMillis();
        root.dispatchInputEvent(new KeyEvent(now, now, repeat < 0 ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN,
                code, Math.max(0, repeat), 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_DPAD));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).setCurrentFocus(decor.findFocus());
    }

    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!stack.isEmpty()) stack.peek().pause().stop();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // The window in front has the input focus, as on the device.
        controller.get().getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        stack.push(controller);
    }

    /** Starts what the app started; closes what finished and resumes the activity below it. */
    private void followActivities() throws ClassNotFoundException {
        while (!stack.isEmpty()) {
            Activity top = stack.peek().get();
            Intent started = shadowOf(top).getNextStartedActivity();
            if (started != null) {
                start(started);
            } else if (top.isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume();
            } else {
                return;
            }
        }
    }

    /** Lets background work (TMDB, images, streams) come back until the screen stops changing. */
    private void settle() throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        List<String> last = null;
        for (int still = 0; still < 6 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            followActivities();
            List<String> now = stack.isEmpty() ? List.of() : lines(stack.peek().get());
            still = now.equals(last) ? still + 1 : 0;
            last = now;
        }
    }

    private void print() throws Exception {
        if (stack.isEmpty()) return;
        Activity activity = stack.peek().get();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        for (String line : lines(activity)) System.out.println(line);
        if (!NATIVE) {
            System.out.println("(no screen image: NATIVE graphics load on Linux x86-64 only)");
            return;
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screen: target/screen.png)");
    }

    /** The visible texts in order, and the descriptions of focusable views without text. */
    private static List<String> lines(Activity activity) {
        List<String> out = new ArrayList<>();
        View decor = activity.getWindow().getDecorView();
        collect(decor, decor.findFocus(), out);
        return out;
    }

    private static void collect(View view, View focused, List<String> out) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) return;
        String mark = view == focused ? "> " : "  ";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(mark + ((TextView) view).getText());
            return;
        }
        List<String> inside = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), focused, inside);
        }
        // A focusable view is named by its description when focused or when it shows no text.
        if (view.isFocusable() && view.getContentDescription() != null && (view == focused || inside.isEmpty())) {
            out.add(mark + "[" + view.getContentDescription() + "]");
        }
        out.addAll(inside);
    }
}
