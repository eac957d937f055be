package rd.nalib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import valrebex.DeviceInfo;
import valrebex.UsbReaderManager;

/** A USB reader through NA: the licence refuses it; behind the check the card reads. */
@RunWith(ProjectRunner.class)
@Config(shadows = UsbCardShadow.class)
public class UsbReaderTest {
    Activity activity;
    NA na;
    Recorder rec = new Recorder();
    UsbDevice device;
    File licence;

    @Before
    public void setUp() throws Exception {
        UsbCardShadow.cardPresent = true;
        UsbCardShadow.card();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        device = UsbCardShadow.reader();
        licence = File.createTempFile("licence", ".lic");
        Files.writeString(licence.toPath(), "NA 2099-12-31 USB0001\n");
        na = new NA(activity);
        na.setListenerNA(rec);
        na.openLibNA(licence.getPath());
        assertEquals("open -2", rec.next());
        // attached: UsbEventReceiverActivity relays the system's broadcast and the reader joins the list
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        usb.grantPermission(device);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        Robolectric.buildActivity(UsbEventReceiverActivity.class, attached).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        na.closeLibNA();
        licence.delete();
    }

    /** Selecting ends in the licence refusal; after it the reader holds no transport. */
    @Test
    public void selectIsRefusedByTheLicence() throws Exception {
        na.selectReaderNA("no such reader");
        assertEquals("select " + ExceptionNA.NA_READER_NOT_FOUND, rec.next());
        na.selectReaderNA(UsbCardShadow.PRODUCT);
        assertEquals("select " + ExceptionNA.NA_INVALID_LICENSE, rec.next());
        assertEquals(null, UsbReaderManager.session.transport);
        assertEquals(-3, na.connectCardNA());
        assertEquals(ExceptionNA.NA_CONNECTION_ERROR, na.getNIDNumberNA());
    }

    /** Behind the check: the test hands CardReader its transport, as connect does after a passing licence. */
    void pastTheLicence() throws Exception {
        na.selectReaderNA(UsbCardShadow.PRODUCT);
        rec.next();
        UsbReaderManager.session.transport = UsbReaderManager.cardReader;
    }

    @Test
    public void readsTheCard() throws Exception {
        pastTheLicence();
        assertEquals(0, na.connectCardNA());
        assertEquals(0, na.getNIDNumberNA());
        assertEquals("number 0", rec.next());
        assertEquals("1234567890123", rec.values.get("number"));
        assertEquals(0, na.getNIDTextNA());
        rec.next();
        assertEquals("1234567890123#นาย#ทดสอบ##ใจดี#Mr.#Test##Jaidee#1#Road####Town#City#1#25300101#Office#25600101#25700101#PHOTO-REF-0001",
                rec.values.get("text"));
        na.getNIDTextNA(1);
        rec.next();
        assertTrue(((String) rec.values.get("text")).endsWith("#PHOTO-REF-0001#REQ-0001#ISSUER#0001#01"));
        na.getNIDTextNA(2);
        rec.next();
        assertTrue(((String) rec.values.get("text")).endsWith("#0001#01#A"));
        assertEquals(0, na.getNIDPhotoNA());
        rec.next();
        byte[] photo = (byte[]) rec.values.get("photo");
        assertEquals(5120, photo.length);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(photo, 2));
        assertEquals(1, na.getCardStatusNA());
        byte[] rid = new byte[32];
        assertEquals(7, na.getRidNA(rid));
        assertEquals(UsbCardShadow.SERIAL, new String(rid, 0, 7, StandardCharsets.US_ASCII));
        String[] info = new String[1];
        assertEquals(0, na.getReaderInfoNA(info));
        assertEquals(UsbCardShadow.PRODUCT, info[0]);
        assertEquals(0, na.disconnectCardNA());
        assertEquals(ExceptionNA.NA_CONNECTION_ERROR, na.getNIDNumberNA());
        assertEquals(0, na.deselectReaderNA());
    }

    /** A "0002" card keeps its fields in file 01: every field is read from there, none is left from the card before. */
    @Test
    public void version0002CardReadsFile1() throws Exception {
        pastTheLicence();
        assertEquals(0, na.connectCardNA());
        assertEquals(0, na.getNIDTextNA(2));
        assertEquals(0, na.getNIDPhotoNA());
        UsbCardShadow.file1 = UsbCardShadow.FILE.clone();
        UsbCardShadow.put(0, "0002");
        Arrays.fill(UsbCardShadow.FILE, 4, 377, (byte) ' ');
        assertEquals(0, na.connectCardNA());
        rec.calls.clear();
        na.getNIDTextNA(2);
        rec.next();
        String text = (String) rec.values.get("text");
        assertTrue(text.startsWith("1234567890123#นาย#ทดสอบ##ใจดี#Mr.#Test##Jaidee#"));
        assertTrue(text, text.endsWith("#25700101##REQ-0001#ISSUER#0001#01#"));
        na.getNIDPhotoNA();
        rec.next();
        assertArrayEquals(Arrays.copyOfRange(UsbCardShadow.file1, 381, 381 + 5118), (byte[]) rec.values.get("photo"));
    }

    /** The reader answers no device id query: not initialized. */
    @Test
    public void readerWithoutDeviceIdIsNotInitialized() throws Exception {
        pastTheLicence();
        assertFalse(na.lib.usbReaders.isReady());
    }

    /** A reader that asks for an authentication block after power on but does not answer it: the card still reads. */
    @Test
    public void unansweredAuthenticationBlock() throws Exception {
        UsbCardShadow.atr = new byte[]{0x3B, 0x10, 0x21}; // TA1 21 (F 558, D 1): the authentication step runs
        UsbDevice auth = UsbCardShadow.reader(2414, 0x503);
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(auth, true);
        usb.grantPermission(auth);
        na.lib.deviceList.set(0, new DeviceInfo(auth, activity));
        pastTheLicence();
        assertEquals(0, na.connectCardNA());
        assertEquals(0, na.getNIDNumberNA());
        assertEquals("1234567890123", rec.values.get("number"));
    }

    @Test
    public void noCardInTheReader() throws Exception {
        pastTheLicence();
        UsbCardShadow.cardPresent = false;
        assertEquals(ExceptionNA.NA_CARD_NOT_FOUND, na.connectCardNA());
        assertEquals(ExceptionNA.NA_CARD_NOT_FOUND, na.getCardStatusNA());
    }
}
