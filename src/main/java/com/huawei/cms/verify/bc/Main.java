/*
 * Command-line check of a detached signature over a data file. It first requires that the file
 * named by the third argument hashes to a fixed SHA-256 value. It then passes the signature file,
 * data file, CA files and, for signatures not ending in .p7s, CRL files to CMSVerify and prints
 * the outcome. The file hash is streamed through MessageDigest and rendered as lowercase hex
 * before the case-insensitive comparison.
 */
package com.huawei.cms.verify.bc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class Main {
	/**
	 * SHA256 hash of the cms certificate
	 */
	final static String sha256sum = "d73ef171395d67f346c899c010f132039070857ac96449ecb4456f0deef6bb80";

	/**
	 * Arguments are, in order: the signature path, the data path, comma-separated CA file paths,
	 * and, for .cms signatures only, comma-separated CRL file paths. Every failure prints a
	 * message and returns rather than throwing.
	 */
	public static void main(String[] args) {

		if(args.length < 3) {
			System.out.println("valid params");
			return;
		}
		final String sigFile = args[0];
		final String dataFile = args[1];
		final String certs   = args[2];
		// The argument is split for the CA list, but isValidCert receives the unsplit string, so
		// the hash is taken over the file named by the whole third argument.
		String [] caFiles    = args[2].split(",") ;
		//validate cms.cer
		boolean isVaild = isValidCert(sigFile,certs);
		if(!isVaild) {
			System.out.println("Cert verify failed");
			return;
		}
	
		CMSVerify check;
		// isValidCert has already rejected every suffix other than .p7s and .cms, so the else
		// branches here handle .cms, which needs the fourth argument for CRLs; .p7s passes null
		// CRLs and is marked as a release signature.
		if (sigFile.endsWith(".p7s")) {
			check = new CMSVerify(sigFile, dataFile, caFiles, null);
			check.setSignatureType(SignatureType.RELEASE_SIGNATURE);			
		} else if (args.length < 4) {
			System.out.println("valid params");
			return;
		} else {
			String [] crlFiles = args[3].split(",") ;
			check = new CMSVerify(sigFile,dataFile,caFiles,crlFiles);
		}
		
		// Any exception from verification is caught and printed, so the program never ends with a
		// stack trace from this step.
		try {
			boolean result = check.verify();
			if(result) {
				System.out.println("Good signature");
			} else {
				System.out.println("Wrong signature");
			}
		} catch (Exception e) {
			System.out.println("Error signature, reason: " + e);
		}
		
	}
   
	
	/**
	 * An unknown suffix fails before any hashing. A missing or unreadable certificate file
	 * surfaces as an exception and returns false after printing its reason, while a plain hash
	 * mismatch returns false silently and the caller prints the failure.
	 */
	private static boolean isValidCert(String sigFile,String certs) {
		if (!sigFile.endsWith(".p7s") && !sigFile.endsWith(".cms")) {
			System.out.println("verify: error, reason: unknown sig type");
			return false;
		}
		//validate cms.cer
		try {
			String sha256 = getSHA256StrJava(certs);
			if(!sha256sum.equalsIgnoreCase(sha256)) {
				return false;
			}
		} catch (Exception e) {
			System.out.println("Cert verify failed, reason: " + e);
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * 
	 * <p>Description: calculates the SHA-256 hash of a file as a hex string</p>
	 */
    public static String getSHA256StrJava(String path) throws  Exception
    {
    	MessageDigest messageDigest;
    	byte[] buffer = new byte[1024];

    	messageDigest = MessageDigest.getInstance("SHA-256");
	    int len = -1;
	    // Reads in 1024-byte chunks, feeding only the bytes actually read; try-with-resources
	    // closes the stream even when a read fails, and the exception propagates to the caller.
	    try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(path)))) {
	      while ((len = bis.read(buffer)) != -1) {
	        messageDigest.update(buffer, 0, len);
	      }
	    } 
	    byte[] hashValue = messageDigest.digest();
	    //hash bytes to hex string
	    String hashStr = byteToHex(hashValue);
	    return hashStr;

    }
    
    /**
     * Masking with 0xFF maps signed bytes to 0..255, so byte -1 becomes 255 and then "ff" rather
     * than "ffffffff". A single hex digit is left-padded, so 0x0A gives "a" and then "0a". A
     * 32-byte SHA-256 digest therefore always yields 64 characters.
     */
    private static String byteToHex(final byte[] hash)
    {
        StringBuffer result = new StringBuffer();
        int value;
		for (int i = 0; i < hash.length; ++ i)
        {
            value =  hash[i] & 0xFF;
            String callString = Integer.toHexString(value);
            if (callString.length() == 1)
            {
            	result.append("0");
            }
            result.append(callString);
        }
        return result.toString();
    }
    
    
}
