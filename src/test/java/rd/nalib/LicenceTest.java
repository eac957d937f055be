package rd.nalib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import valrebex.LicenseChecker;

/** Opening the library and its licence: the native check and the licence server (both stand-ins) refuse. */
@RunWith(ProjectRunner.class)
public class LicenceTest {
    Activity activity;
    NA na;
    Recorder rec = new Recorder();
    File licence;
    Process server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        na = new NA(activity);
        na.setListenerNA(rec);
        licence = File.createTempFile("licence", ".lic");
        Files.writeString(licence.toPath(), "NA 2099-12-31 USB0001\n");
    }

    @After
    public void tearDown() {
        na.closeLibNA();
        licence.delete();
        if (server != null)
            server.destroy();
    }

    @Test
    public void openLibChecksTheLicenceFile() throws Exception {
        na.selectReaderNA("FT-Reader");
        assertEquals("select " + ExceptionNA.NA_INIT_ERROR, rec.next());
        assertEquals(ExceptionNA.NA_INVALID_LICENSE, na.openLibNA(licence.getPath()));
        assertEquals("open -2", rec.next());
        String[] info = new String[1];
        assertEquals(0, na.getLicenseInfoNA(info));
        assertEquals("NA 2099-12-31 USB0001\n", info[0]);
        assertEquals(ExceptionNA.NA_LICENSE_FILE_ERROR, na.openLibNA(licence.getPath() + ".missing"));
        assertEquals(ExceptionNA.NA_LICENSE_FILE_ERROR, na.getLicenseInfoNA(info));
        String[] soft = new String[1];
        assertEquals(0, na.getSoftwareInfoNA(soft));
        assertEquals("nalib 1.0", soft[0]);
        assertEquals(ExceptionNA.NA_PARAMETER_ERROR, na.setPermissionsNA(64));
        assertEquals(0, na.setPermissionsNA(NativeLib.LIST_BT | NativeLib.AUTO_SELECT));
    }

    @Test
    public void updateWithoutServerIsAnInternetError() throws Exception {
        na.openLibNA(licence.getPath());
        rec.next();
        na.updateLicenseFileNA();
        assertEquals("update " + ExceptionNA.NA_INTERNET_ERROR, rec.next());
    }

    @Test
    public void serverRefusesTheUpdate() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/licence-server/LicenceServer.java", "0").start();
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        activity.getSharedPreferences(LicenseChecker.PREFS, 0).edit()
                .putString(LicenseChecker.SERVER_KEY, "http://127.0.0.1:" + port + "/licence").commit();
        na.openLibNA(licence.getPath());
        rec.next();
        na.updateLicenseFileNA();
        assertEquals("update " + ExceptionNA.NA_LICENSE_UPDATE_ERROR, rec.next());
        assertEquals("NA 2099-12-31 USB0001\n", Files.readString(licence.toPath()));
    }
}
