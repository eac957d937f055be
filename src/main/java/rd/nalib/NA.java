/*
 * Forwards every call to one NativeLib that the constructor builds from the activity and the name
 * "NA". Each int method returns that library's status code unchanged, to be checked against the
 * constants in ExceptionNA. The one exception is getSoftwareInfoNA, which never reaches the
 * library.
 */
package rd.nalib;

import android.app.Activity;

import valrebex.SoftwareInfo;

public class NA {
    private Activity activity;
    public NativeLib lib;

    public NA(Activity activity) {
        this.activity = activity;
        // The lib field is public, so callers can reach NativeLib directly and skip these
        // wrappers.
        lib = new NativeLib(activity, "NA");
    }



    public int setPermissionsNA(int permissions){
        return lib.setPermissions(permissions);
    }


    public int closeLibNA() {
        return lib.close();
    }

    public int getReaderListNA(int timeouts) {
        return lib.getReaderList(timeouts);
    }

    public int openLibNA(String licenseFile) {
        return lib.openLib(licenseFile);
    }



    public int deselectReaderNA() {
        return lib.deselectReader();
    }

    public int connectCardNA() {
        return lib.connectCard();
    }

    public int disconnectCardNA() {
        return lib.disconnectCard();
    }

    public int getNIDNumberNA() {
        return lib.getNidNumber();
    }

    /**
     * Passes 0 as the format, so this call matches getNIDTextNA(0).
     */
    public int getNIDTextNA() {
        return lib.getNidText(0);
    }

    public int getNIDTextNA(int format) {
        return lib.getNidText(format);
    }

    public int getNIDPhotoNA() {
        return lib.getNidPhoto();
    }

    /**
     * Writes only info[0] and always reports NA_SUCCESS. A null array or an empty array throws
     * instead of returning a code.
     */
    public int getSoftwareInfoNA(String[] info) {
        SoftwareInfo softwareInfo = new SoftwareInfo();

        info[0] = softwareInfo.getInfo();

        return ExceptionNA.NA_SUCCESS;
    }

    public int getLicenseInfoNA(String[] info) {
        return lib.getLicenseInfo(info);
    }

    public int getCardStatusNA() {
        return lib.getCardStatus();
    }

    public int getRidNA(byte[] rid) {
        return lib.getRid(rid);
    }

    public int updateLicenseFileNA() {
        return lib.updateLicenseFile();
    }

    public int getReaderInfoNA(String[] info) {
        return lib.getReaderInfo(info);
    }

    /**
     * The listener goes straight to the library, and the same object keeps receiving callbacks
     * until it is replaced.
     */
    public void setListenerNA(ResponseListener listener) {
        lib.setListener(listener);
    }

    public int selectReaderNA(String reader) {
        return lib.selectReader(reader);
    }

}
