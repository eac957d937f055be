package valrebex;

import java.util.ArrayList;

/**
 * Result callbacks. Each one carries dataSrc alongside its result.
 */
public interface ReaderListener {
  void onGetNIDNumberNA(String result,int dataSrc);
  void onGetNIDTextNA(String result,int dataSrc);
  void onGetNIDPhotoNA(final byte[] photo,int dataSrc);
  void onGetReaderListNA(ArrayList<String> list,int dataSrc);
  void onSelectReaderNA(int result);
  void onOpenLibNA(int result);
  void onUpdateLicenseFileNA(int result);
    
}
