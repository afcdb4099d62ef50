package mkc.drivelinq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.mk.utils.Constants;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches main as a first start: the user grants every runtime permission and then overlays. */
    private ActivityController<main> launch() {
        shadowOf(app).grantPermissions(new main().itemsToAsk);
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
        ShadowActivity splash = shadowOf(controller.get());
        Intent overlay = splash.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        splash.receiveResult(overlay, 0, null);
        return controller;
    }

    /** Lets main's countdown run out and returns the page it opens web on. */
    private String openedPage() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next.getComponent() == null)
            next = shadowOf(app).getNextStartedActivity();
        assertEquals(web.class.getName(), next.getComponent().getClassName());
        web screen = Robolectric.buildActivity(web.class, next).setup().get();
        return shadowOf(screen.webView).getLastLoadedUrl();
    }

    @Test
    public void unregisteredDeviceOpensRegistration() {
        launch();
        assertEquals(Constants.getServiceURL() + "Registration.aspx", openedPage());
    }

    @Test
    public void registeredDeviceOpensCaution() {
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("Company", "1").commit();
        launch();
        assertEquals("file:///android_asset/Caution.htm", openedPage());
    }

    @Test
    public void overlayGrantedInSettingsRecordsIdentity() {
        launch();
        assertFalse(app.getSharedPreferences(app.getPackageName(), 0).getString("DeviceUUID", "").isEmpty());
    }
}
