/*
 * Encrypts and decrypts text with AES under a key given as a UTF-8 string, and carries the
 * ciphertext as text with two characters per byte. cipher encrypts the UTF-8 bytes and encodes
 * them with byteToString; deCipher decodes with stringToByte, decrypts and rebuilds UTF-8 text, so
 * it only reads strings in cipher's encoding.
 */
package com.velrilia.ticketappframework.services.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CipherString {

	public String deCipher(String key, String decString)	throws GeneralSecurityException, UnsupportedEncodingException {
		  Cipher cipher     = Cipher.getInstance("AES");
	      // The key's UTF-8 bytes are used directly as the AES key, so init throws unless they
	      // come to 16, 24 or 32 bytes.
	      SecretKeySpec  ks = new SecretKeySpec(key.getBytes("UTF-8"),"AES");
	      cipher.init(Cipher.DECRYPT_MODE, ks);
	      byte[] cleartext = cipher.doFinal(stringToByte(decString));
	      return new String(cleartext,"UTF-8");
	}
	
	public String cipher(String key, String decString)	throws GeneralSecurityException, UnsupportedEncodingException {
		  Cipher cipher     = Cipher.getInstance("AES");
		  SecretKeySpec  ks = new SecretKeySpec(key.getBytes("UTF-8"),"AES");
	      cipher.init(Cipher.ENCRYPT_MODE, ks);
	      byte[] stringbytes = cipher.doFinal((decString.getBytes("UTF-8")));
	      return byteToString(stringbytes);
	}
	
	private String byteToString(byte[] bs){
			  StringBuilder sb = new StringBuilder();
			  String s;
			  char[] temp = new char[2];
			
			for (byte b: bs) {
				
		        // Adding 128 shifts the signed range -128..127 to 0..255 before hex formatting,
		        // e.g. -128 gives "00" and 127 gives "ff", so this is not plain hex.
		        s = Integer.toHexString(b+128);
		          if (s.length() < 2) {
		          	temp[0] = '0';
		          	temp[1] = s.charAt(0);
		          }else {
		        	  temp[0] = s.charAt(0);
		        	  temp[1] = s.charAt(1);
		          }
		          sb.append(temp);
			}
				return sb.toString();
	}
	
	private byte[] stringToByte(String string){
			// 1 byte = 2 char
			byte[] b = new byte[string.length()/2];
			char[] temp = string.toCharArray();
			
			int value = 0;
			for(int i = 0; i < b.length; i++){
				value = Integer.parseInt(String.copyValueOf(temp, i*2, 2), 16);
				// Undoes the +128 shift, e.g. "00" becomes -128; an odd trailing character is
				// ignored because the length is halved.
				value = value -128;
				b[i] = (byte)value;
			}
		return b;
	}
}
