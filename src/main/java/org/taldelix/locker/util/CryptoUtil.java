/*
 * Encrypts or decrypts a whole stream with AES in CBC mode and PKCS5 padding, copying the input in
 * 8 KB chunks into a CipherOutputStream over the output. encrypt and decrypt only pick the mode
 * for the shared run method. The caller supplies both key and IV, and decryption needs the same
 * pair.
 */
package org.taldelix.locker.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC stream encryption. Both streams are closed when the call returns.
 */
public class CryptoUtil {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static void encrypt(SecretKey key, IvParameterSpec iv, InputStream in, OutputStream out)
            throws IOException, GeneralSecurityException {
        run(Cipher.ENCRYPT_MODE, key, iv, in, out);
    }

    public static void decrypt(SecretKeySpec key, IvParameterSpec iv, InputStream in, OutputStream out)
            throws IOException, GeneralSecurityException {
        run(Cipher.DECRYPT_MODE, key, iv, in, out);
    }

    private static void run(int mode, SecretKey key, IvParameterSpec iv, InputStream in, OutputStream out)
            throws IOException, GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key, iv);
        // Closing the CipherOutputStream finishes the cipher, writing the last padded block, and
        // also closes out; 20 bytes of plaintext, for example, come out as 32 bytes of ciphertext.
        try (InputStream input = in; OutputStream output = new CipherOutputStream(out, cipher)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
        }
    }
}
