/*
 * Encrypts and decrypts byte arrays with AES, using the MD5 digest of a UTF-8 passphrase as the
 * 16-byte key, and gzip-compresses and decompresses them. decryptThenDecompressData chains the two
 * read-side steps into a readable stream. Failures are printed and reported as a null result
 * rather than thrown.
 */
package com.welronix.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil {
    /**
     * A null key or null data returns the data unchanged, not encrypted; any other failure returns
     * null. Output is padded up to a whole 16-byte block, so 20 bytes of input give 32.
     */
    public static byte[] encryptData(byte[] data, String key) {
        byte[] result = null;
        
        if(key == null || data == null)
            return data;
        
        try {
            // encryptData and decryptData derive the key the same way, so one passphrase always
            // yields the same 16-byte AES key.
            byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            SecretKeySpec sKey = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, sKey);
            
            result = cipher.doFinal(data);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return result;
    }
    
    public static byte[] compressData(byte[] input) {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        GZIPOutputStream zos;
        try {
            zos = new GZIPOutputStream(bs);
            zos.write(input);
            // Closing the gzip stream writes its trailer, so this must happen before toByteArray
            // or the output would be cut short.
            zos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bs.toByteArray();
    }
    
    /**
     * Only the first length bytes of input are decrypted, so a larger buffer can be passed. No
     * padding is removed, so the result is as long as that slice. A length that is not a multiple
     * of 16 makes doFinal throw, giving null.
     */
    public static byte[] decryptData(byte[] input, int length, String key) {
        byte[] result = null;

        if(key == null || input == null)
            return null;
        
        try {
            byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            
            result = cipher.doFinal(input, 0, length);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        
        return result;
    }

    public static byte[] decompressData(byte[] input) {
        GZIPInputStream in;
        byte[] result = null;
        try {
            ByteArrayInputStream bs = new ByteArrayInputStream(input);
            in = new GZIPInputStream(bs);
            // The stream is read to its end; a null result means the gzip header or data was
            // rejected or reading failed.
            result = IOUtils.streamToByteArray(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Returns a gzip stream over the decrypted bytes without reading it. The header is parsed in
     * the constructor, so a bad header gives null here, while later data errors surface on read.
     */
    public static GZIPInputStream decryptThenDecompressData(byte[] data, int length, String key) {
        GZIPInputStream result = null;
        byte[] decrypted = decryptData(data, length, key);
        if(decrypted != null) {
            try {
                result = new GZIPInputStream(new ByteArrayInputStream(decrypted));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
