package valrebex;

import java.util.ArrayList;

/**
 * Result callbacks. Each one carries a result code (rc) alongside its result.
 */
public interface ReaderListener {
  void onGetNIDNumberNA(String result,int rc);
  void onGetNIDTextNA(String result,int rc);
  void onGetNIDPhotoNA(final byte[] photo,int rc);
  void onGetReaderListNA(ArrayList<String> list,int rc);
  void onSelectReaderNA(int result);
  void onOpenLibNA(int result);
  void onUpdateLicenseFileNA(int result);
    
}
