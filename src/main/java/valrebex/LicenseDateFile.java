package valrebex;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import rd.nalib.z;

/**
 * The licence file: the native rdnidlic checks it (signature and dates) for a key; it lists the
 * reader IDs it covers.
 */
public class LicenseDateFile {
    public String text = null;

    /** Reads the licence file; throws FileNotFoundException when it is missing. */
    public static String read(String path) throws FileNotFoundException, UnsupportedEncodingException {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /** 0 when the licence file at path is valid for key. */
    public int check(String path, String key) throws FileNotFoundException, UnsupportedEncodingException {
        text = read(path);
        return z.a(key, text);
    }

    /** 0 when the checked licence lists readerId, else -2. */
    public int validate(String readerId) {
        if (text == null)
            return -2;
        return Arrays.asList(text.split("\\s+")).contains(readerId) ? 0 : -2;
    }
}
