/*
 * Connects an Android activity to the shared USB card reader. The constructor registers a
 * permission receiver, loads a LicenseManager configuration for the package name and builds a
 * CardReader session from it. connectDevice checks the device, obtains USB permission, connects
 * the static UsbCardReader and then the session. If the session connect fails, it queries a
 * LicenseChecker once and may retry. The read methods forward to the session only when it reports
 * ready, and report failures as negative codes inside strings, ints or byte arrays. session,
 * cardReader and instance are static, so every caller sees the most recently constructed manager's
 * session and the last connected device.
 */
package valrebex;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UsbReaderManager {
  /**
   * Each constructor call overwrites this, and every forwarding method goes through it.
   */
  public static CardReader session;
  public final UsbManager usbManager;
  public final PendingIntent permissionIntent;
  public final String packageName;
  public final String defaultInfo = "unknown########## ########## ##########";
  /**
   * The process has one reader object, and connectDevice decides whether to reconnect its current
   * device or switch it to a new one.
   */
  public static final UsbCardReader cardReader = new UsbCardReader();
  public static LicenseChecker currentCardReader;
  /**
   * Set only when a session connect returns 0, and cleared whenever connectDevice starts over.
   * isReady does not read it.
   */
  public boolean initialized = false;
  /**
   * Written by the broadcast receiver and polled by the waiting loop in connectDevice, so it must
   * be volatile for that loop to see the change.
   */
  public volatile boolean permissionGranted = false;
  public int retryCount = 0;
  /**
   * Caches the latest result from readFields or readCardId and starts as the same placeholder as
   * defaultInfo.
   */
  public String lastResponse = "unknown########## ########## ##########";
  public Context context;
  public Activity activity;
  public LicenseManager config;
  public static UsbReaderManager instance;
  public String vendorName = "SATAN";
  public String productName = "XAMBRA";
  public String modelName = "EXAMPLE";
  public String statusText = "unknown";
  public boolean autoConnect = true;

  public BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The flag is set for this action whatever the user answered, so connectDevice checks
      // hasPermission again once the wait ends.
      if ("com.android.example.USB_PERMISSION".equals(action)) {
        permissionGranted = true;
      }
    }
  };

  public UsbReaderManager(Activity context, String packageName) {
    this.activity = context;
    this.context = context.getApplicationContext();
    usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    // setPackage keeps the permission broadcast inside this app, and FLAG_IMMUTABLE satisfies the
    // explicit mutability flag required from API 31.
    permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent("com.android.example.USB_PERMISSION").setPackage(this.context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);


    IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
    // From API 33 registerReceiver takes an export flag, and RECEIVER_NOT_EXPORTED accepts
    // broadcasts from this app only.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(permissionReceiver, filter);
    }

    instance = this;
    // config has to be loaded before the session is built, because both the session constructor
    // and every session.connect call read from it.
    config = LicenseManager.load(packageName);
    this.packageName = packageName;
    session = new CardReader(packageName, config);
  }

  public int connectCard() {
    return session.detectCardType();
  }

  public String readFields(int format) {
    if (session.isReady()) {
      try {
        String result = session.readFields(format);
        // A result starting with "-" is an error code and is returned without replacing
        // lastResponse. "-6" marks an exception and "-4" a session that is not ready.
        if (result.startsWith("-")) {
          return result;
        } else {
          lastResponse = result;
          return result;
        }
      } catch (Exception e) {
        e.printStackTrace();
        return "-6";
      }
    } else {
      return "-4";
    }
  }

  public String readCardId() {
    if (session.isReady()) {
      try {
        // Unlike readFields, this caches whatever the session returns.
        String info = session.readCardId();
        lastResponse = info;
        return info;
      } catch (Exception e) {
        return "-6";
      }
    } else {
      return "-4";
    }
  }

  public byte[] readStream() {
    if (session.isReady()) {
      try {
        InputStream stream = session.openStream();
        if (stream != null) {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          int chunkSize = 16384;
          byte[] buffer = new byte[chunkSize];

          int bytesRead;
          // Copies the stream in 16384-byte chunks until read returns -1, so the whole stream is
          // held in memory.
          while((bytesRead = stream.read(buffer, 0, chunkSize)) != -1) {
            baos.write(buffer, 0, bytesRead);
          }

          baos.flush();
          return baos.toByteArray();
        } else {
          // Failures return two-byte arrays whose second byte is -5 (no stream or IOException) or
          // -4 (session not ready).
          return new byte[]{69, -5};
        }
      } catch (IOException e) {
        e.printStackTrace();
        return new byte[]{69, -5};
      }
    } else {
      return new byte[]{69, -4};
    }
  }

  public String readReaderId(DeviceInfo device) {
    return session.readReaderId(device);
  }

  public int closeAndGetStatus() {
    boolean handledConnection = false;
    // If the session was ready, it is closed, its status is read and then it is reopened through
    // connectCard, so the session ends up as it was found. The close result is not checked.
    if (session.isReady()) {
      handledConnection = true;
      closeReader();
    }

    int code = session.getStatus();
    if (handledConnection) {
      connectCard();
    }

    // The session code 65281 is reported to callers as -3.
    if (code == 65281) {
      code = -3;
    }

    return code;
  }

  public int closeReader() {
    try {
      session.close();
      return 0;
    } catch (Exception e) {
      return -5;
    }
  }

  public void disconnect() {
    cardReader.disconnect();
  }

  public int connectSession(DeviceInfo device) {
    // Every nonzero result from the session is reduced to -2, and only 0 marks the manager
    // initialized.
    int status = session.connect(context, cardReader, device, config.isVerifyEnabled(), config.getLicenseTag(), config.getKeyText());
    if (status == 0) {
      initialized = true;
      return 0;
    } else {
      return -2;
    }
  }

  public int connectDevice(DeviceInfo device, int mode) {
    UsbDevice usbDevice = device.getUsbDevice();
    if (usbDevice == null) {
      return -3;
    } else {
      int deviceClass = usbDevice.getInterface(0).getInterfaceClass();
      // 11 (0x0B) is the USB smart-card interface class, and only the first interface is checked.
      if (deviceClass != 11) {
        return -3;
      } else {
        UsbDevice connectedDevice = cardReader.getDevice();
        // Any empty device list fails with -3, whatever the requested device is.
        if (usbManager.getDeviceList().size() > 0) {
          boolean status;
          String result;
          if (mode == 1) {
            if (!usbManager.hasPermission(usbDevice)) {
              // Mode 1 asks the user for permission, registering the receiver again on the
              // activity before the request goes out.
              PendingIntent permIntent = PendingIntent.getBroadcast(activity, 0, new Intent("com.android.example.USB_PERMISSION").setPackage(activity.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
              IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
              } else {
                activity.registerReceiver(permissionReceiver, filter);
              }

              permissionGranted = false;
              usbManager.requestPermission(usbDevice, permIntent);

              // Polls every 300 ms and returns only once the receiver sets the flag. An interrupt
              // is logged and the wait continues.
              while(!permissionGranted) {
                try {
                  Thread.sleep(300L);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
              }

              status = usbManager.hasPermission(usbDevice);
              if (!status) {
                return -3;
              }
            }
          } else if ((connectedDevice == null || connectedDevice != usbDevice) && !usbManager.hasPermission(usbDevice)) {
            return -3;
          }

          if (connectedDevice != null) {
            // For a different device, the session is first connected with null reader and device
            // and the old reader is disconnected. The new device is then connected by the code
            // after this block.
            if (!connectedDevice.equals(usbDevice)) {
              initialized = false;
              retryCount = 0;
              session.connect(context, null, null, config.isVerifyEnabled(), config.getLicenseTag(), config.getKeyText());
              cardReader.disconnect();
            } else if (connectedDevice.equals(usbDevice)) {
              initialized = false;
              session.connect(context, null, null, config.isVerifyEnabled(), config.getLicenseTag(), config.getKeyText());
              status = cardReader.connect(usbManager, usbDevice);
              if (status) {
                int connectStatus = connectSession(device);
                if (connectStatus == -2) {
                  // When the session fails, the licence server is asked once (LicenseChecker). For the listed result
                  // codes, the session connect is retried one time.
                  currentCardReader = new LicenseChecker(activity);

                  currentCardReader.verify();
                  result = currentCardReader.getResult();
                  if (result.compareTo("0") == 0 || result.compareTo("1") == 0 || result.compareTo("2") == 0 || result.compareTo("3") == 0 || result.compareTo("100") == 0 || result.compareTo("101") == 0 || result.compareTo("102") == 0 || result.compareTo("103") == 0) {
                    connectStatus = connectSession(device);
                  }
                }

                return connectStatus;
              }

              return -3;
            } else {
              initialized = false;
              retryCount = 0;
            }
          } else {
            initialized = false;
            retryCount = 0;
          }

          // Reached for a new device or after dropping a different one. This repeats the
          // same-device steps, including the single licence check and retry.
          status = cardReader.connect(usbManager, usbDevice);
          if (status) {
            int connectResult = connectSession(device);
            if (connectResult == -2) {
              currentCardReader = new LicenseChecker(activity);

              currentCardReader.verify();
              String driverResult = currentCardReader.getResult();
              if (driverResult.compareTo("0") == 0 || driverResult.compareTo("1") == 0 || driverResult.compareTo("2") == 0 || driverResult.compareTo("3") == 0 || driverResult.compareTo("100") == 0 || driverResult.compareTo("101") == 0 || driverResult.compareTo("102") == 0 || driverResult.compareTo("103") == 0) {
                connectResult = connectSession(device);
              }
            }

            // This is 0 on success and -2 if the session still fails; a transport that does not
            // open gives -3 instead.
            return connectResult;
          } else {
            return -3;
          }
        } else {
          return -3;
        }
      }
    }
  }

  public String getReaderInfo(DeviceInfo device) {
    // Goes through the shared reader, so for one model this sends a control command to the
    // hardware.
    return cardReader.describe(device);
  }



  public boolean isReady() {
    // Queries the reader on every call, one to three control round trips, instead of reading the
    // initialized flag.
    return cardReader.isInitialized();
  }
}
