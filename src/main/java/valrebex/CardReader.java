/*
 * Reads an identity card through a CardReader2 transport into one shared 6500-byte buffer and
 * turns fixed byte ranges of it into text. connect must return 0 first, since only then is the
 * transport stored. detectCardType then powers the card, selects the application and sets
 * cardType, which picks the file numbers and offsets used by loadRecords, readCardId and
 * loadDataBlock. readFields loads text records from buffer offset 5120 up, while loadDataBlock
 * puts the photo at the start. A "CA" reader must pass the select before reads are allowed.
 */
package valrebex;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class CardReader {

   //Constant
   public String aid = "A000000054480001";
   //Offsets of the data blocks in buffer
   public final int p_binOpe0 = 0;
   /**
    * Block layout: the photo takes [0, 5120), 377 bytes at 5120 end at 5497, then 160 bytes at 5497
    * run to 5657, then 14 bytes run to 5671, then one byte at 5672.
    */
   public final int p_binOpe1 = 5120;
   /**
    * The 160-byte block read from card offset 5497 on most cards; a "0002" card fills only its
    * first 150 bytes.
    */
   public final int p_binOpe2 = 5497;
   /**
    * Holds the 14 bytes that follow the 160-byte block in the same 174-byte read; readFields takes
    * them as one field.
    */
   public final int p_binOpe3 = 5657;
   public final int p_binOpe4 = 5671;
   /**
    * Single status byte, read from card offset 5931 only when loadRecords gets limit 2, and zeroed
    * on a "0002" card.
    */
   public final int p_binOpe5 = 5672;

   //Init Class Parameter
   public final String readerType;
   /**
    * Reader string from the last connect with spaces removed; this is what the license check
    * validates.
    */
   public String cachedData = null;
   public Context context = null;
   /**
    * Set when connect returns 0 and cleared when connect gets a null transport; the card calls
    * below go through it.
    */
   public CardReader2 transport = null;
   public String encoding = "Cp874";
   /**
    * True only after the application select answers with a 0x90xx status; "CA" readers refuse
    * reads while it is false.
    */
   public boolean authenticated = false;

   public String lastInput;
   /**
    * Shared by loadDataBlock (from 0 up to the photo length) and loadRecords (5120 to 5672), which
    * write separate ranges while the photo read returns at most 5120 bytes.
    */
   public final byte[] buffer = new byte[6500];   
   /**
    * "0000" keeps the file 0 read layout until detectCardType replaces it with the decoded card type.
    */
   public String cardType = "0000";
   /** How many photo bytes loadDataBlock read. */
   int photoLength;
   public LicenseManager config;
    
   public CardReader(final String readerType, final LicenseManager licenseManager) {
      this.readerType = readerType;
      config = licenseManager;
   }   
   /**
    * Fills the record blocks of buffer from the card and returns false as soon as a read returns
    * null, leaving blocks already copied in place. A "0002" card keeps its records in file 1 and
    * takes the 160-byte block from file 0; other cards read every block from file 0. limit is the
    * readFields selector, and only the value 2 adds the status byte.
    */
   public final boolean loadRecords(int limit) {
     if (cardType.contentEquals("0002")) {	   
         byte[] personalBytes = transport.readBinary(1, 0, 377);
         if (personalBytes == null) return false;        
         System.arraycopy(personalBytes, 0, buffer, p_binOpe1, personalBytes.length);
         
         // Only 150 bytes exist here, so the rest of the block is zero-filled below to keep
         // earlier buffer contents out of the decoded text.
         byte[] biometricBytes = transport.readBinary(0, 4, 150);
         if (biometricBytes == null) return false;
         System.arraycopy(biometricBytes, 0, buffer, p_binOpe2, biometricBytes.length);         
         // the rest of the 160-byte block, the photo reference and the status byte: none on this card
         Arrays.fill(buffer, p_binOpe2 + biometricBytes.length, p_binOpe5 + 1, (byte) 0);
         return true;     
     }else {     
     byte[] personalBytes = transport.readBinary(0, 0, 377);
     if (personalBytes == null) return false;        
     System.arraycopy(personalBytes, 0, buffer, p_binOpe1, personalBytes.length);
      
      // One read covers the 160-byte block and the 14 bytes after it, card offsets 5497 to 5670,
      // split into p_binOpe2 and p_binOpe3 below.
      byte[] combinedBytes = transport.readBinary(0, 5497, 174);
      if (combinedBytes == null)
         return false;
      System.arraycopy(combinedBytes, 0, buffer, p_binOpe2, 160);
      System.arraycopy(combinedBytes, 160, buffer, p_binOpe3, 14);
      
      // Only limit 2 fetches the status byte; for other limits buffer[p_binOpe5] keeps its
      // previous value.
      if (limit == 2) {
         
         byte[] statusBytes = transport.readBinary( 0, 5931, 1);
         if (statusBytes == null)
            return false;
         System.arraycopy(statusBytes, 0, buffer, p_binOpe5, 1);
      }
      return true;
     }
   }   
   /**
    * Reads the reader string and a field from the device, then decides. A device code "VL" passes
    * at once; otherwise, with enforceLicense set, the license tag and data must check out and the
    * space-stripped reader string must validate for a listed connection type. Returns 0 on
    * success, -2 for a failed license or unlisted type, and -1 when the license file is missing;
    * transport and context are stored only on 0.
    */
   public int connect(final Context context, final CardReader2 transport, DeviceInfo device,
         final boolean enforceLicense, final String licenseTag, final String licenseData) {
      // A null transport detaches the session: it clears the stored transport and cached string
      // and reports 0.
      if (transport == null) {
          this.transport = transport;
          cachedData = null;
          return 0;
      }
      lastInput = licenseTag;
     final LicenseDateFile licenseDateFile = new LicenseDateFile(); 
      int result = -1;
      try {
        cachedData = transport.readString(device);
        transport.readField(device);
        if (device.getCode().compareTo("VL") == 0) 
        {
            result=0;
        }else if(enforceLicense){
            result = licenseDateFile.check(licenseTag,licenseData);
            // Any nonzero check result, e.g. 1, collapses to -2, the code
            // ReaderManager.connectWithRetry treats as worth another attempt.
            if(result!=0  )
            {    
               result=-2;
            }else if(cachedData!=null)
            {     
                // Spaces are removed before validation, so "AB 12" is validated as "AB12".
                cachedData = cachedData.replaceAll( " "    , "");
                // The five listed connection types validate alike; any other type is rejected with
                // -2.
                if(transport.getType() == CardReader2.ConnectionType.BT_DEVICE ){
                    result = licenseDateFile.validate(cachedData);
                }else if(transport.getType() == CardReader2.ConnectionType.USB_DEVICE)
                {
                    result = licenseDateFile.validate(cachedData);
                }else if(transport.getType() == CardReader2.ConnectionType.BTLE_DEVICE)
                {
                    result = licenseDateFile.validate(cachedData);
                }else if(transport.getType() == CardReader2.ConnectionType.ACS_DEVICE)
                {    
                    result = licenseDateFile.validate(cachedData);
                }else if(transport.getType() == CardReader2.ConnectionType.ZCS_DEVICE)
                {    
                    result = licenseDateFile.validate(cachedData);
                }else{
                    result = -2;
                }    
             }else{
                // A missing reader string returns -2 here and skips the transport assignment
                // below.
                return -2;
             }          
        }else{
            result = -2;
        }       
      } catch (final FileNotFoundException e) {
          e.printStackTrace();
           
         return -1;
         
      } catch (final UnsupportedEncodingException e) {
         // Falls through with result still -1, so the transport is not stored.
         e.printStackTrace();
      }
      if (result == 0) {
         this.transport = transport;
         this.context = context;	 
      }    
      return result;
   }

   /**
    * Returns -3 without a transport, a nonzero reader error as is, -4 from the select, -7 when the
    * retried select fails (0 for "CA"), and -8 without a card type.
    */
   public int detectCardType() {    
      if (transport == null)
         return -3;
      int errorCode = transport.powerOn();
      if (errorCode != 0)
         return errorCode;

      // Selects the same application identifier held in the aid field.
      int status = transport.selectFile("A000000054480001");

      if (status == -4)
         return -4;
      else if ((status & 0xff00) != 0x9000) {
          // The select passes when its high byte is 0x90, e.g. 0x9000 or 0x9012 but not 0x6A00;
          // otherwise the card is powered on again, cancel is called and the select is repeated
          // once.
          errorCode = transport.powerOnAgain();
          if(errorCode != 0)
              return errorCode;
          transport.cancel();
          status = transport.selectFile("A000000054480001");
          if((status & 0xff00) != 0x9000)
          {
              // A "CA" reader still gets 0 but stays unauthenticated, so its later reads return
              // "-7" or null.
              if (readerType.compareTo("CA") == 0){    
              this.authenticated = false;
              return 0;
              }else
                return -7;  
          }
      }   
      this.authenticated = true;
      byte[] idRaw = transport.readCardType();
      if(idRaw==null)
          return -8; 

      // The decoded, trimmed text becomes cardType; "0002" switches later reads to file 1.
      cardType = decodeText(idRaw);
      return 0;
   } 
   public boolean isReady()
   {    
       // False until connect has stored a transport; after that the transport's own connection
       // state decides.
       if (transport != null)
           return transport.isConnected();
       else
           return false;       
   }   
   public int getStatus()
   {    
       // Needs a stored transport; closeAndGetStatus calls it after power-off.
       return transport.getCardStatus();     
   }
   public String readReaderId(DeviceInfo device) {
      // Strips spaces the same way connect does for the reader string.
      return (transport.readString(device)).replaceAll(" ", "");
   }

   public String getSerial() {
      return transport.getLibVersion();    
   }

   /**
    * Reads the 13 bytes at offset 4 of the personal file, the same range readFields decodes as its
    * first field, straight from the card without touching buffer.
    */
   public String readCardId() {
      if (readerType.compareTo("CA") == 0 && !authenticated)
         return "-7";

      int fileid = 0;

      if ( cardType.contentEquals("0002") )
          fileid = 1;
      byte[] idRaw = transport.readBinary( fileid, 4, 13);
      if (idRaw == null)
         return "-6";
      return decodeText(idRaw);
   }

   /**
    * One entry of a readFields table: size bytes taken from buffer at offset + start; start and
    * size both -1 mark the whole 160-byte block.
    */
   private static final class Field {
      public final int start;
      public final int size;
      public final int offset;

      public Field(final int start, final int size, final int offset) {
         this.start = start;
         this.size = size;
         this.offset = offset;
      }
   }

   /**
    * An unsupported encoding leaves the result empty; trim then drops trailing zero or space
    * padding from fixed-size fields.
    */
   public String decodeText(final byte[] text) {
      String result = "";
      try {
          result = new String(text, encoding);
      } catch (final UnsupportedEncodingException e) {
      }  
      return result.trim();
   }

   /**
    * Loads the records, then builds one string from a field table chosen by offset: 0 gives 10
    * fields, 1 adds four more (14), and any other value also adds the status byte (15). Values are
    * decoded and joined with "#", so empty fields keep their place, e.g. "a##c".
    */
   public String readFields(final int offset) {
      if (readerType.compareTo("CA") == 0 && !authenticated)
         return "-7";
      
      // A failed load returns null rather than an error code.
      if (!loadRecords(offset))
         return null;


      final Field fields[];
      String groups;
       if (offset == 0) {
         fields = new Field[] {
            new Field(4, 13, p_binOpe1),
            new Field(17, 100, p_binOpe1),
            new Field(117, 100, p_binOpe1),
            new Field(-1, -1, p_binOpe2),
            new Field(225, 1, p_binOpe1),
            new Field(217, 8, p_binOpe1),
            new Field(246, 100, p_binOpe1),
            new Field(359, 8, p_binOpe1),  
            new Field(367, 8, p_binOpe1),
            new Field(0, 14, p_binOpe3),
         };
      } else if (offset == 1) {
         fields = new Field[] {
            new Field(4, 13, p_binOpe1),
            new Field(17, 100, p_binOpe1),
            new Field(117, 100, p_binOpe1),
            new Field(-1, -1, p_binOpe2),
            new Field(225, 1, p_binOpe1),
            new Field(217, 8, p_binOpe1),
            new Field(246, 100, p_binOpe1),
            new Field(359, 8, p_binOpe1),
            new Field(367, 8, p_binOpe1),  
            new Field(0, 14, p_binOpe3),
            new Field(226, 20, p_binOpe1),
            new Field(346, 13, p_binOpe1),
            new Field(0, 4, p_binOpe1),
            new Field(375, 2, p_binOpe1) 
         };
      }
       else {
         fields = new Field[] {
            new Field(4, 13, p_binOpe1),
            new Field(17, 100, p_binOpe1),
            new Field(117, 100, p_binOpe1),
            new Field(-1, -1, p_binOpe2),
            new Field(225, 1, p_binOpe1),
            new Field(217, 8, p_binOpe1),
            new Field(246, 100, p_binOpe1),
            new Field(359, 8, p_binOpe1),
            new Field(367, 8, p_binOpe1),
            new Field(0, 14, p_binOpe3),
            new Field(226, 20, p_binOpe1),
            new Field(346, 13, p_binOpe1),
            new Field(0, 4, p_binOpe1),
            new Field(375, 2, p_binOpe1),
            new Field(0, 1, p_binOpe5)
         };
      }  
               
      groups = "";
      for (int i = 0; i < fields.length; i++) {
         final int start = fields[i].start;
         final int size = fields[i].size;
         final int base = fields[i].offset;
         final byte[] data;
         if (start == -1 && size == -1) {
            //Whole 160-byte block at p_binOpe2
            data = new byte[160];
            System.arraycopy(buffer, p_binOpe2, data, 0, 160);
         } else {
            // For the first entry, base 5120 plus start 4 gives buffer[5124, 5137), 13 bytes.
            data = new byte[size];      
            // loadRecords put the "0002" records (file 1) at the same offsets
            System.arraycopy(buffer, base + start, data, 0, size);  
         }
         final String decode = decodeText(data);
         // The separator goes before each field after the first, so n fields give n - 1 "#" marks.
         if (i > 0)
            groups += "#";
         groups += decode;
      }
      return groups;
   }
   public String readRawField(final DeviceInfo device){
      return transport.readField(device);
   }
   public void close() {
          // Throws when no transport is stored, which ReaderManager.disconnect turns into -5.
          transport.powerOff();
   }

   /**
    * Returns the photo bytes loadDataBlock read (5120, or 5118 on a "0002" card). Returns null when a "CA" reader is unauthenticated or
    * the load fails.
    */
   public InputStream openStream() {
      if (readerType.compareTo("CA") == 0 && !authenticated)
         return null;
      if (!loadDataBlock())
         return null;
      return new ByteArrayInputStream(Arrays.copyOf(buffer, photoLength));
   }   
   /**
    * Reads the photo into the start of buffer and records its length for openStream: 5118 bytes
    * from offset 381 of file 1 on a "0002" card, otherwise 5120 bytes from offset 379 of file 0.
    * Any exception, such as one from a missing transport, is printed and becomes false.
    */
   public boolean loadDataBlock()
   {    
       try
       {
           if (cardType.contentEquals("0002") ){
               final byte[] personalBytes = transport.readBinary(1, 381, 5118);
               if (personalBytes == null)
                  return false;
               // photoLength follows the bytes actually returned, so openStream copies no more
               // than was read.
               photoLength = personalBytes.length;
               System.arraycopy(personalBytes, 0, buffer, 0, personalBytes.length);
          }
           else{           
                final byte[] personalBytes = transport.readBinary(0, 379, 5120);
                if (personalBytes == null)
                  return false;
               photoLength = personalBytes.length;
               System.arraycopy(personalBytes, 0, buffer, 0, personalBytes.length);
           }
          return true;
       }
       catch(Exception e)
       {
        e.printStackTrace();  
        return false;
       }
   }   
}
