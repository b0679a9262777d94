/*
 * Unlocks keychain master keys from a password, then encrypts and decrypts data with them in an
 * OpenSSL-style salted AES format. validatePassword runs decryptWithPBKDF2 on a stored key blob
 * and checks the result by decrypting the stored validation blob with it. Accepted keys go into
 * the shared EncryptionDataObject singleton. The security-level decrypt overloads read those
 * stored keys, so validatePassword must have succeeded before they are called. encrypt writes
 * "Salted__", an 8-byte salt and the ciphertext, which is the layout the byte-key decrypt detects
 * and splits.
 */
package com.tormenia.passwordmanager.manager;

import org.apache.commons.codec.binary.Base64;
import com.tormenia.passwordmanager.support.EncryptionDataObject;
import com.tormenia.passwordmanager.support.OpenSslKey;
import com.tormenia.passwordmanager.support.Utils;

import de.rtner.misc.BinTools;
import de.rtner.security.auth.spi.PBKDF2Engine;
import de.rtner.security.auth.spi.PBKDF2Parameters;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionMgr {    
    /**
     * Returns true only when each stored key blob for the keychain type decrypts and matches its
     * validation blob. Type 2 checks the SL5 key and, only if that passed, the SL3 key, each with
     * its own iteration count. Type 1 checks one key. A wrong password usually fails as a padding
     * exception inside Cipher.doFinal, and the catch below turns that into false.
     */
    public static boolean validatePassword(String passwordString, int keychainType) {    	
    	Utils.logMsg("=== BEGIN validate password ===");           
        EncryptionDataObject encryptionObject = EncryptionDataObject.getEncryptionDataObject();        
        Base64 base64 = new Base64();        
        boolean bValid = true;
        // Length in bits for both the PBKDF2 derivation and the second decrypt: 128 for type 2,
        // 256 otherwise. A type-1 key therefore derives 32 key bytes plus 16 IV bytes.
        int keychainLength = 256;
        if (keychainType == 2) {
        	keychainLength = 128;
        } else {
        	keychainLength = 256;
        }
    	try {
    		if (keychainType == 2) {                                    
                byte[] decryptedKeyArraySL5 = decryptWithPBKDF2(base64.decode(encryptionObject.getEncryptionDataSL5()), 
                                                               passwordString, 
                                                               encryptionObject.getIterationsSL5(),
                                                               keychainLength);                        
                // ****************** verification key **************************************************************
            
                byte[] decryptedVerificationArraySL5 = decrypt(base64.decode(encryptionObject.getEncryptionValidationSL5()), 
                                                                decryptedKeyArraySL5,
                                                                keychainLength);
                                
                // The validation blob is decrypted with the candidate key, and the result must
                // equal that key byte for byte.
                if (Arrays.equals(decryptedKeyArraySL5, decryptedVerificationArraySL5)) {
                	Utils.logMsg("SL5 key validation OK");
                    //key verified
                    encryptionObject.setMasterKeySL5(decryptedKeyArraySL5);
                    
                    
                    byte[] decryptedKeyArraySL3 = decryptWithPBKDF2(base64.decode(encryptionObject.getEncryptionDataSL3()), 
                                                                   passwordString, 
                                                                   encryptionObject.getIterationsSL3(),
                                                                   keychainLength);
                    byte[] decryptedVerificationArraySL3 = decrypt(base64.decode(encryptionObject.getEncryptionValidationSL3()), 
                    		decryptedKeyArraySL3,
                                                                    keychainLength);
                    if (Arrays.equals(decryptedVerificationArraySL3, decryptedKeyArraySL3)) {
                    	Utils.logMsg("SL3 key validation OK");
                        //key verified
                        encryptionObject.setMasterKeySL3(decryptedKeyArraySL3);
                    } else {
                    	// The SL5 key stored above stays in the data object even when this SL3
                    	// check fails.
                    	Utils.logMsg("SL3 key verification failed");
                        bValid = false;
                    }
                
                } else {
                	Utils.logMsg("SL5 key verification failed");
                    bValid = false;
                }                
            } else if (keychainType == 1) {
            	byte[] decryptedKeyArray = decryptWithPBKDF2(base64.decode(encryptionObject.getEncryptionDataSL5()), 
        				passwordString, 
        				encryptionObject.getIterationsSL5(),
        				keychainLength);                        
        		// ****************** verification key **************************************************************

        		byte[] decryptedVerificationArray = decrypt(base64.decode(encryptionObject.getEncryptionValidationSL5()), 
        				decryptedKeyArray,
        				keychainLength);
        		
        		Utils.logMsg("keychain pt1: validating...");
        		Utils.logMsg("DECRYPTED KEY ARRAY LEN = " + decryptedKeyArray.length);
        		Utils.logMsg("STORED STRING LEN = " + encryptionObject.getEncryptionDataSL5().length());
        		Utils.logMsg("STORED VALID LEN = " + encryptionObject.getEncryptionValidationSL5().length());
        		
        		if (Arrays.equals(decryptedKeyArray, decryptedVerificationArray)) {
        			Utils.logMsg("keychain pt1: validation OK");
        			//key verified
        			encryptionObject.setMasterKeySL5(decryptedKeyArray);
        			// A type-1 keychain has a single key, so SL3 and SL5 lookups in the decrypt
        			// overloads both reach it.
        			encryptionObject.setMasterKeySL3(decryptedKeyArray);
        			bValid = true;
         
        		} else {
        			Utils.logMsg("keychain pt1:  verification failed");
        			bValid = false; 
        		}

            } else {
            	 Utils.logMsg("UNDEFINED KEYCHAIN TYPE");
            	 // Thrown only to reach the catch below, so an unknown type returns false instead
            	 // of escaping.
            	 throw new Exception("UNDEFINED KEYCHAIN TYPE");
            }
        } catch (Exception ex) {
            Utils.logMsg("Failed to decrypt key: " + Utils.getExceptionStackAsString(ex));
            bValid = false;
        }
        Utils.logMsg("=== END validate password ");
        return bValid;
    }
    
    
    /**
     * Decodes Base64, decrypts with the stored master key for the level and reads the plaintext as
     * UTF-8.
     */
    public static String decrypt(String encryptedString, String securityLevel, int keyLengthBits) throws Exception {           

        Base64 base64 = new Base64();
        byte [] encryptedByteArray = base64.decode(encryptedString);               
        return new String(decrypt(encryptedByteArray, securityLevel, keyLengthBits), "UTF-8");                          
    }
    
    //decrypts using a certain security level. 
    public static byte[] decrypt(byte [] baToDecrypt, String securityLevel, int keyLengthBits) throws Exception { 

        // "SL3" in any letter case picks the SL3 key; every other value, null included, picks the
        // SL5 key. Both keys come from a successful validatePassword.
        EncryptionDataObject encryptionDataObject = EncryptionDataObject.getEncryptionDataObject();
        return decrypt(baToDecrypt, 
        				"SL3".equalsIgnoreCase(securityLevel) ? 
        						encryptionDataObject.getMasterKeySL3() : 
        							encryptionDataObject.getMasterKeySL5(),
        				keyLengthBits);         
    }
    
    /**
     * Derives the AES key and IV through OpenSslKey from the given key, a fresh random 8-byte salt
     * and keyLen. It then encrypts with AES-CBC and PKCS7 via the BC provider, which must be
     * registered, and prefixes the header and salt. For a 20-byte input, padding gives 32
     * ciphertext bytes and the result is 8 + 8 + 32 = 48 bytes.
     */
    public static byte[] encrypt(byte[] originalBytes, byte [] encryptionKey, int keyLen) throws Exception {
        //Open SSL Salt
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte [] saltClause = "Salted__".getBytes();
        byte [] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        byte [] keyAndSalt = new byte[encryptionKey.length + salt.length];
        System.arraycopy(encryptionKey, 0, keyAndSalt, 0, encryptionKey.length);
        System.arraycopy(salt, 0, keyAndSalt, encryptionKey.length, salt.length);
        md5.digest(keyAndSalt);
        md5.digest(keyAndSalt);
        
        
        OpenSslKey openSslKey = new OpenSslKey(encryptionKey, salt, keyLen);
        byte [] key = openSslKey.getKey();
        byte [] ivec = openSslKey.getIv();
       
        
        //Cipher
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(ivec, 0, ivec.length);
        cipher.init(Cipher.ENCRYPT_MODE,skeySpec, ivSpec);
        byte[] result = cipher.doFinal(originalBytes);

        //"Salted__" + salt + ciphertext
        byte[] finalArr = new byte[result.length + "Salted__".getBytes().length + salt.length];
        System.arraycopy(saltClause, 0, finalArr, 0, saltClause.length);
        System.arraycopy(salt, 0, finalArr, saltClause.length, salt.length);
        System.arraycopy(result, 0, finalArr, saltClause.length + salt.length, result.length);
        return finalArr;
	}
    
    /**
     * Key and IV come from OpenSslKey when the input carries the salted header. Otherwise the key
     * comes from OpenSslKey.getMD5 and the IV is all zero bytes.
     */
    public static byte[] decrypt(byte[] binary, byte[] key, int keyLen) throws Exception {
    	IvParameterSpec spec = new IvParameterSpec(new byte[16]);
        byte [] aesKey;
        byte [] ivec;
        
        if(OpenSslKey.isSalted(binary)){
            // Salted input holds the 8-byte header, the salt in bytes 8 to 15 and the ciphertext
            // from byte 16 on, mirroring encrypt.
            byte [] salt = Utils.copyOfRange(binary, 8, 16);
            binary = Utils.copyOfRange(binary, 16, binary.length);
            

            OpenSslKey openSslKey = new OpenSslKey(key, salt, keyLen);
            aesKey = openSslKey.getKey();
            ivec = openSslKey.getIv();                
                    
        }else{
        	
            aesKey = OpenSslKey.getMD5(key);
            ivec = null;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");

        // For unsalted input, ivec is null here, so init receives the zero IV of spec.
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(aesKey, "AES"),
                ivec != null && ivec.length > 0 ? 
                new IvParameterSpec(ivec) : spec
        );
        return cipher.doFinal(binary);
    }
    
    /**
     * Derives PBKDF2-HmacSHA1 output from the password, read as ISO-8859-1, and splits it into an
     * AES key and IV. It then decrypts the blob after its first 16 bytes; bytes 8 to 15 are the
     * salt and bytes 0 to 7 are skipped unchecked. For 128 bits, 16 + 16 = 32 bytes are derived:
     * bytes 0 to 15 become the key and 16 to 31 the IV. For 256 bits, 48 bytes split into 32 and
     * 16. Exceptions pass up to validatePassword.
     */
    private static byte[] decryptWithPBKDF2(byte[] encrypted, String password, int iterations, int keyLengthBits) throws Exception {
        Utils.logMsg("BEGIN decryptWithPBKDF2 encrypted len=" + encrypted.length + " iterations:" + iterations);
        //get the salt
        int iVecSizeBytes = 16;
        int keyLenBytes = keyLengthBits / 8;
        byte[] saltArr = Utils.copyOfRange(encrypted, 8, 16);

        PBKDF2Engine engine = new PBKDF2Engine(new PBKDF2Parameters("HmacSHA1","ISO-8859-1", saltArr, iterations));             
        byte[] derivedKeys = engine.deriveKey(password, keyLenBytes + iVecSizeBytes);      
        byte[] baseKey = Utils.copyOfRange(derivedKeys, 0, keyLenBytes);
        byte[] ivec = Utils.copyOfRange(derivedKeys, keyLenBytes, derivedKeys.length);
        Utils.logMsg("derivedKeysLen=" + derivedKeys.length + "baseKey.len=" + baseKey.length + " ivec=" + ivec.length);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(baseKey , "AES"), new IvParameterSpec(ivec, 0, ivec.length));        
        byte[] decryptedArray = cipher.doFinal(encrypted, 16, encrypted.length - 16);
        Utils.logMsg("END decryptWithPBKDF2: result.len=" + decryptedArray.length);
        return decryptedArray;
            
        
    }
            
}
