package com.welronix.system.purchasing.googleV3;

import android.util.Base64;

import com.welronix.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Security-related methods for verifying purchase data signatures.
 */
public class Security {
    private static final String TAG = "purchasing/googleV3/Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Verifies that the data was signed with the given signature.
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData the signed data (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     * @return true if the data is correctly signed
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // A null payload is rejected before the key is parsed, so it never reaches verify.
        if (signedData == null) {
            Log.tagW(TAG, "data is null");
            return false;
        }
        // A malformed key throws IllegalArgumentException out of this method, because this call is
        // outside the try in verify.
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides RSA, so a missing algorithm is treated as unrecoverable
            // and rethrown unchecked.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.tagE(TAG, "Invalid key specification.", e);
            // Callers see a bad key as an unchecked exception rather than a false result.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies that the given signature matches the computed
     * signature on the data. Returns true if the data is correctly signed.
     *
     * @param publicKey public key to verify with
     * @param signedData signed data
     * @param signature Base64-encoded signature
     * @return true if the data and signature match
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        boolean verified = false;
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, so the bytes hashed here must match the
            // ones that were signed.
            sig.update(signedData.getBytes());
            boolean goodSig = sig.verify(Base64.decode(signature, Base64.DEFAULT));

            // Check the same data against a bogus signature as well; if the real
            // signature gives the same result, the verification is treated as failed.
            Signature checkSig = Signature.getInstance(SIGNATURE_ALGORITHM);
            checkSig.initVerify(publicKey);
            checkSig.update(signedData.getBytes());
            boolean justCheckingSignature = checkSig.verify(Base64.decode("fail", Base64.DEFAULT));
            // Matching results, both true or both false, count as failure; only a real signature
            // that passes while the dummy one fails is accepted.
            if (goodSig == justCheckingSignature) {
                Log.tagW(TAG, "Signature verification failed.");
            } else {
                verified = true;
            }
        } catch (NoSuchAlgorithmException e) {
            Log.tagE(TAG, "NoSuchAlgorithmException.", e);
        } catch (InvalidKeyException e) {
            Log.tagE(TAG, "Invalid key specification.", e);
        } catch (SignatureException e) {
            Log.tagE(TAG, "Signature exception.", e);
        } catch (IllegalArgumentException e) {
            Log.tagE(TAG, "Base64 decoding failed.", e);
        }
        // Any exception caught above leaves this false, so a verification error is never reported
        // as success.
        return verified;
    }
}
