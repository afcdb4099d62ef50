package mkc.drivelinq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import mkc.drivelinq.config.captions.Captions;
import mkc.drivelinq.config.keys.Keys;
import mkc.drivelinq.config.requests.Requests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts web as main hands over to it: with the permissions main asked for granted. */
    private web start() {
        shadowOf(app).grantPermissions(new main().itemsToAsk);
        return Robolectric.buildActivity(web.class).setup().get();
    }

    private void write(String name, String text) throws IOException {
        File file = new File(app.getFilesDir(), "config/" + name);
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    @Test
    public void freshInstallLoadsDefaults() {
        web w = start();
        assertEquals(19, w.menu.List.Items.size());
        assertEquals(77, Keys.List.Items.size());
        assertEquals("Book", Captions.List.Items.get(0).Text);
        assertEquals(2, w.zones.count);
        assertEquals("Stand Two", w.cbook.List.Items.get(1).Text);
    }

    @Test
    public void zoneFoundInsideItAndNoneOutside() {
        web w = start();
        assertEquals(1, w.grid.In(50.05, 10.05));
        assertEquals(2, w.grid.In(50.05, 10.25));
        assertEquals(0, w.grid.In(50.05, 10.15));
    }

    @Test
    public void zoneDescriptionsShowOnlyWithTheirFlag() {
        assertFalse(start().zones.Grid().contains("West"));
        app.getSharedPreferences(app.getPackageName(), 0).edit().putLong("SetItems", 16L).commit();
        assertTrue(start().zones.Grid().contains("West"));
    }

    @Test
    public void fileInConfigFolderIsKeptOverDefault() throws IOException {
        write("softkey.xml", "<List><Item id=\"0\" text=\"A\" action=\"a\"/><Item id=\"1\" text=\"B\" action=\"b\"/></List>");
        start();
        assertEquals(2, Keys.List.Items.size());
    }

    @Test
    public void languageFileWinsOverPlainOne() throws IOException {
        web w = start();
        write("fr-cbook.xml", "<List type=\"cbook\"><Item id=\"1\" text=\"Station\"/></List>");
        w.set.setLanguage("fr");
        assertEquals("Station", new Requests(w, "cbook.xml").List.Items.get(0).Text);
        w.set.setLanguage("de");
        assertEquals("Stand One", new Requests(w, "cbook.xml").List.Items.get(0).Text);
    }
}
