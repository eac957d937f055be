/*
 * Encrypts and decrypts whole 16-byte blocks with AES in CBC mode, with no padding and an all-zero
 * IV on every call. encryptWithZeroPadding pads a byte array with zeros up to the next block
 * boundary and sends it through encryptBlocks into a new array. Each call builds its own Cipher,
 * so calls share no state.
 */
package com.obvario.smartcardio;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AesCbcUtil {

    public static int encryptBlocks(byte[] fileRefKey, byte[] src, int srcOffset, int size, byte[] dst, int dstOffset)
        throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
               BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {

        SecretKeySpec secretKeySpec = new SecretKeySpec(fileRefKey, "AES");
        // NoPadding means size must be a multiple of 16, or doFinal throws
        // IllegalBlockSizeException; the key must be 16, 24 or 32 bytes, or init throws
        // InvalidKeyException.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // Because the IV is fixed, the same key and input always give the same output, and blocks
        // are chained only within one call.
        byte[] iv = new byte[16]; /* All zeros */
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));

        // Returns the number of bytes written, which equals size; dst needs size bytes free from
        // dstOffset, or ShortBufferException is thrown.
        return cipher.doFinal(src, srcOffset, size, dst, dstOffset);
    }

    public static int decryptBlocks(byte[] fileRefKey, byte[] src, int srcOffset, int size, byte[] dst, int dstOffset)
        throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
               BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(fileRefKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

        // Decryption uses the same zero IV, so it only reverses data that encryptBlocks produced
        // in one call with the same key.
        byte[] iv = new byte[16]; /* All zeros */
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));

        return cipher.doFinal(src, srcOffset, size, dst, dstOffset);
    }

    public static byte[] encryptWithZeroPadding(byte[] fileRefKey, byte[] buffer)
        throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
               BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {

        if (buffer.length == 0) {
            // An empty input gives null, not an empty array, so callers must check for null.
            return null; /* Nothing to be encrypted */
        }

        /* Non-empty buffer => Use zero padding */
        int numBlocks = (buffer.length + 15) / 16;
        // For example, 20 bytes give (20+15)/16 = 2 blocks, so 32 bytes, with 12 zero bytes after
        // the data; 16 bytes stay at 16 with no added block.
        int iv0Size = numBlocks * 16; /* Zero padded */
        byte[] iv0 = new byte[iv0Size];
        byte[] encryptedData = new byte[iv0Size];
        System.arraycopy(buffer, 0, iv0, 0, buffer.length); /* Remaining bytes are zeros */
        encryptBlocks(fileRefKey, iv0, 0, iv0Size, encryptedData, 0);

        return encryptedData;
    }
}
