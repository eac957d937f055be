/*
 * Callbacks for NA results, each with an rc status code from ExceptionNA. Seven of them repeat
 * methods from ReaderListener, and four are new ones declared only here.
 */
package rd.nalib;

import java.util.ArrayList;

import valrebex.ReaderListener;

public interface ResponseListener extends ReaderListener {
    @Override
    void onGetNIDNumberNA(String nid, int rc);

    @Override
    void onGetNIDPhotoNA(byte[] picture, int rc);

    @Override
    void onGetNIDTextNA(String nid, int rc);

    @Override
    void onGetReaderListNA(ArrayList<String> list, int rc);

    @Override
    void onOpenLibNA(int rc);

    @Override
    void onSelectReaderNA(int rc);

    @Override
    void onUpdateLicenseFileNA(int rc);

    void onGetSTextZA(String text, int rc);

    void onGetNIDText2CU(String text, int rc);

    void onGetEmvPanFullCA(String pan, int rc);

    void onGetEmvT2EquCA(String pan, int rc);
}
