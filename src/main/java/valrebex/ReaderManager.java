/*
 * Keeps one shared card session and the Bluetooth serial helper as static state, and exposes
 * connect, read and close calls that return numeric or string codes. The constructor loads
 * settings for the reader type, creates the session and records itself as instance. connectDevice
 * runs first: it links the Bluetooth helper, connectWithRetry hands it to the session, and a -2
 * result triggers a LicenseChecker verify and one more round. connectCard then selects the card,
 * and reads return "-4" when no reader is ready and "-6" when a read throws.
 */
package valrebex;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ReaderManager {


    public final String readerType; 
    public static final UsbCardReader usbReader;
    public static final SppHelper bluetoothHelper;
    public static final BleReader bleReader;
    
    /**
     * Set by each constructor call, so it points at the newest manager; session is replaced at the
     * same time.
     */
    public static ReaderManager instance;
    public static CardReader session;
    public static LicenseChecker currentReader;
    
    public boolean connected = false;
    /**
     * Attempt counter for connectWithRetry: 0 after a final result, 3 after two -2 results.
     */
    public int retryCount = 0;
    public String label1 = "SATAN";
    public String label2 = "XAMBRA";
    public String label3 = "EXAMPLE";
    public boolean autoReconnect = true;
    public CardReader2.ConnectionType deviceKind = CardReader2.ConnectionType.UNKOWN_DEVICE;
    public LicenseManager settings;  
    public String firmwareVersion = "unknown"; 
    public Context appContext;
    public Activity activity;
    public ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
    public BluetoothAdapter bluetoothAdapter = null;
    public final String defaultInfo = "unknown########## ########## ##########";
    /**
     * Holds the last successful readFields string or the last readCardId result.
     */
    public String lastResult = "unknown########## ########## ##########";
    
    static {
       // The three reader helpers are built once when the class loads and are shared by all
       // instances.
       usbReader = new UsbCardReader();
       bluetoothHelper = new SppHelper();
       bleReader = new BleReader();
    }
   public ReaderManager(Activity activity, final String readerType) {
	   appContext = activity.getApplicationContext();
	   this.activity = activity;
       instance = this;
       settings = LicenseManager.load(readerType);
       this.readerType = readerType;
       session = new CardReader(readerType,settings);
   }
   public int connectCard() {
       return session.detectCardType();
   }
   /**
    * A result starting with "-" is an error code and is passed on without replacing lastResult; a
    * null result from a failed load throws on startsWith and comes back as "-6".
    */
   public String readFields(final int offset) {
       String fields;
       if (session.isReady()) {
           try {
              fields = session.readFields(offset);
              if (fields.startsWith("-"))  {
                   return fields;
              }
              lastResult = fields;
              return fields;
            } catch (Exception e) {
                return "-6";
            }  
       }
       return "-4";
   }
   public String readCardId() {
       if (session.isReady()) {
          try {
               // Unlike readFields, error codes such as "-7" are stored in lastResult too.
               lastResult = session.readCardId();
               return lastResult;
            } catch (Exception e) {
                return "-6";
            }
      }
      return "-4";
   }

    public byte[] readFileBytes() {
        if ( session.isReady() ) {
            try {
               final InputStream data_stream = session.openStream();
               if ( data_stream != null ) {
                  final ByteArrayOutputStream output = new ByteArrayOutputStream();
                  // Copies the photo stream in 16 KB chunks until read returns -1.
                  final byte[] buf = new byte[ 16384 ];
                  int n_read;
                  while ( ( n_read = data_stream.read( buf, 0 , buf.length ) ) != -1 )
                     output.write( buf, 0, n_read );
                  output.flush();
                  return output.toByteArray();
               }
            }
            catch ( final IOException e ) {
       	       e.printStackTrace();
            }
            return new byte[] { 'E', -5 }; //Read file error
        }
        else
            return new byte[] { 'E', -4 }; //Reader is not ready
    }    
    /**
     * Powers the card off, reads the card status, and re-runs connectCard if the reader was ready,
     * so the card is selected again for later reads; status 0xFF01 maps to -3.
     */
    public int closeAndGetStatus() {

        boolean wasReady = session.isReady();
        disconnect();
        int status = session.getStatus();

        if ( wasReady )
           connectCard();
        
        if ( status == 0xFF01 )
           status = -3;
        return status;

    }
  public String readReaderId(DeviceInfo device) {
    return session.readReaderId(device);
  }    
    
    public int disconnect() {
        try {
            session.close();            
            return 0;
        } catch (Exception e) {
            return -5;
        }
    } 
   public int connectDevice(final DeviceInfo device) {   
       if (device == null)
           return -3;
       // An existing link to the same address keeps its connection and only closes its streams; a
       // different device first detaches the session through connect with a null transport and
       // drops the old link.
       BluetoothDevice conDevice = bluetoothHelper.getDevice();
       if ( conDevice != null ) {
          if ( conDevice.getAddress().contentEquals( device.getDevice().getAddress()) ) 
             bluetoothHelper.closeStreams();
          else {
             session.connect(appContext, null, null, settings.isVerifyEnabled(), settings.getLicenseTag(), settings.getKeyText());
             bluetoothHelper.disconnect();
          }
       }       
       if (!bluetoothHelper.connect( device.getDevice() ) )
           return -3;
       
       int errorCode = connectWithRetry(device);       
       if (errorCode == -2){
                 
            currentReader = new LicenseChecker(activity);
            currentReader.verify();
            String result = currentReader.getResult();
            // Only verify results "0" to "3" and "100" to "103" earn a second connectWithRetry;
            // any other leaves -2.
            if(result.compareTo("0") == 0 ||
              result.compareTo("1") == 0 ||
              result.compareTo("2") == 0 ||
              result.compareTo("3") == 0 ||
              result.compareTo("100") == 0 ||
              result.compareTo("101") == 0 ||
              result.compareTo("102") == 0 ||  
              result.compareTo("103") == 0 )  {
                errorCode = connectWithRetry(device);  
              }
        }    
       return errorCode;              
   } 
   public void resetBluetoothState() {
      bluetoothHelper.disconnect();
      bluetoothHelper.closeStreams();
   }   
    /**
     * Tries the session connect at most twice, repeating only on -2: -2 then 0 returns 0 and sets
     * connected, while any other code stops at once.
     */
    public int connectWithRetry( final DeviceInfo device ) {
        retryCount = 1;
        while ( retryCount <= 2 ) {

           int status = session.connect( appContext, bluetoothHelper, device, settings.isVerifyEnabled(), settings.getLicenseTag(), settings.getKeyText() );
           if ( status == 0 ) {
              retryCount = 0;
              connected = true;
              return 0;
           }

           if ( status != -2 ) {
              retryCount = 0;
              return status;
           }

           retryCount++;
        }

        return -2;
    }
    
    public String getReaderInfo(DeviceInfo device) {
        return (bluetoothHelper.getVersionInfo(device));
    }    
}
