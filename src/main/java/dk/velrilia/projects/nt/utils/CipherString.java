package dk.velrilia.projects.nt.utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * String cipher/decipher
 * 
 *
 */
public class CipherString {

	
	/**
	 * Decipher input string by key, using AES Cipher
	 * 
	 * @param key decipher key 
	 * @param Str input ciphered content
	 * @return String deciphered content
	 * @throws GeneralSecurityException - if has trouble on cipher/decipher
	 * @throws UnsupportedEncodingException - if the given String or encoding is not expected to happened
	 */
	public String deCipher(String key,String Str) throws GeneralSecurityException, UnsupportedEncodingException {
		Cipher cipher = Cipher.getInstance("AES");
		SecretKeySpec key_spec = new SecretKeySpec(key.getBytes("UTF-8"),"AES");
		cipher.init(Cipher.DECRYPT_MODE, key_spec);
		
		byte[] originalByte = cipher.doFinal(stringToByte(Str));
		
		return new String(originalByte,"UTF-8");
	}
	
	/**
	 * Cipher input string by key, using AES Cipher
	 * 
	 * @param key cipher key
	 * @param Str input content which need to cipher
	 * @return String ciphered content
	 * @throws GeneralSecurityException - if has trouble on cipher/decipher
	 * @throws UnsupportedEncodingException - if the given String or encoding is not expected
	 */
	public String cipher(String key,String Str) throws GeneralSecurityException, UnsupportedEncodingException {
		Cipher cipher = Cipher.getInstance("AES");
		SecretKeySpec key_spec = new SecretKeySpec(key.getBytes("UTF-8"),"AES");
		cipher.init(Cipher.ENCRYPT_MODE, key_spec);
		
		byte[] cipherByte = cipher.doFinal(Str.getBytes("UTF-8"));
		
		return  byteToString(cipherByte);
	}
	
	/**
	 * Encodes each byte, shifted by 128, as two hex characters.
	 */
	private String byteToString(byte[] in){
		StringBuilder sb = new StringBuilder();
		for(byte i:in){
			String tmp = Integer.toHexString(i+128);
			char chr[] = new char[2];
			if(tmp.length()<2){
				chr[0]='0';
				chr[1]=tmp.charAt(0);
			}else{
				chr[0]=tmp.charAt(0);
				chr[1]=tmp.charAt(1);
			}
			
			sb.append(chr);
		}
		return sb.toString();
	}
	
	/**
	 * Reverses byteToString: reads two hex characters per byte and shifts back by 128.
	 */
	private byte[] stringToByte(String in){
		byte[] bt = new byte[in.length()/2];
		char[] chr = in.toCharArray();
		
		for(int i=0;i<bt.length;i++){
			String str = String.copyValueOf(chr, i*2, 2);
			int iTemp = Integer.parseInt(str, 16)-128;
			bt[i] = (byte) iTemp;
		}
		
		return bt;
	}
}
