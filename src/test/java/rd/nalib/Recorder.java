package rd.nalib;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A ResponseListener that queues every callback as "name rc [value]" for the tests to take. */
class Recorder implements ResponseListener {
    final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<>();
    final Map<String, Object> values = new ConcurrentHashMap<>();

    private void put(String name, Object value, int rc) {
        if (value != null)
            values.put(name, value);
        calls.add(name + " " + rc);
    }

    /** The next callback, waiting for a worker's. */
    String next() throws InterruptedException {
        String call = calls.poll(20, TimeUnit.SECONDS);
        return call == null ? "none" : call;
    }

    public void onGetNIDNumberNA(String nid, int rc) { put("number", nid, rc); }
    public void onGetNIDPhotoNA(byte[] picture, int rc) { put("photo", picture, rc); }
    public void onGetNIDTextNA(String nid, int rc) { put("text", nid, rc); }
    public void onGetReaderListNA(ArrayList<String> list, int rc) { put("list", list, rc); }
    public void onOpenLibNA(int rc) { put("open", null, rc); }
    public void onSelectReaderNA(int rc) { put("select", null, rc); }
    public void onUpdateLicenseFileNA(int rc) { put("update", null, rc); }
    public void onGetSTextZA(String text, int rc) { }
    public void onGetNIDText2CU(String text, int rc) { }
    public void onGetEmvPanFullCA(String pan, int rc) { }
    public void onGetEmvT2EquCA(String pan, int rc) { }
}
