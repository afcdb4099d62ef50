package mkc.drivelinq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app the way a phone does, with Robolectric as the host, and prints each screen.
 * It does the host's part only: it creates the Application, grants what main asks for as a user
 * would on first start, launches main, then starts each activity the app asks for and runs the
 * main looper. Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ActivityController<? extends Activity>> running = new LinkedHashMap<>();
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        System.out.println("application: " + app.getClass().getName());
        ShadowSettings.setCanDrawOverlays(false);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launcher);
        for (int step = 0; step < 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            answerPermissions();
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null)
                start(next);
            closeFinished();
        }
        File logs = new File(app.getFilesDir(), "config/logs");
        for (String name : logs.list() == null ? new String[0] : logs.list())
            for (String line : java.nio.file.Files.readAllLines(new File(logs, name).toPath()))
                System.out.println("log " + name + ": " + line);
    }

    /** Starts the activity an intent names, or hands the intent to the one already running. */
    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
            System.out.println("user: allows drawing over other apps");
            ShadowSettings.setCanDrawOverlays(true);
            for (ActivityController<? extends Activity> c : running.values())
                try {
                    shadowOf(c.get()).receiveResult(intent, Activity.RESULT_OK, null);
                } catch (RuntimeException notAsker) {
                }
            return;
        }
        if (intent.getComponent() == null) {
            System.out.println("outside the app: " + intent);
            return;
        }
        String name = intent.getComponent().getClassName();
        ActivityController<? extends Activity> c = running.get(name);
        if (c != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            c.newIntent(intent).resume();
        } else {
            c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup();
            running.put(name, c);
        }
        print(c.get());
    }

    /** The user grants each runtime permission an activity asks for. */
    private void answerPermissions() {
        for (ActivityController<? extends Activity> c : running.values()) {
            ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
            if (asked == null || c.get().isFinishing() || !answered.add(asked))
                continue;
            System.out.println("user: grants " + String.join(", ", asked.requestedPermissions));
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
    }

    private void closeFinished() {
        running.values().removeIf(c -> {
            if (!c.get().isFinishing())
                return false;
            c.pause().stop().destroy();
            System.out.println("closed: " + c.get().getClass().getName());
            return true;
        });
    }

    private void print(Activity activity) {
        System.out.println("screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof WebView)
            System.out.println(indent + "web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + "text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
