/*
 * Finds and checks keychain folders on external storage, and turns file and stream contents into
 * byte arrays and UTF-8 strings. getKeychainFormat maps a path suffix to a format code, and
 * keychainFileValid uses that code to pick a check of the folder's expected subfolders and files.
 * The keychain path comes from preferences: either a stored local path or a name placed under the
 * storage root's dropbox folder, depending on the access method. Every stream reader goes through
 * inputStreamToBa, which closes the stream it reads.
 */
package com.tormenia.passwordmanager.manager;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.dropbox.client2.DropboxAPI;
import com.tormenia.passwordmanager.support.PasswordManagerException;
import com.tormenia.passwordmanager.support.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FileMgr {
	
	private static final int BUFFER_SIZE = 16 * 1024;
	public static String mSdCardRootDirectory = null;
	
	static {
		// Keeps only the last segment of the external storage path, so "/mnt/sdcard" gives
		// "sdcard". Because split drops trailing empty strings, a trailing slash gives the same
		// result. The field stays null when the path is empty.
		String sdCardRootDirectoryFull = Environment.getExternalStorageDirectory().getPath();
		if (!TextUtils.isEmpty(sdCardRootDirectoryFull)) {
			String[] sdCardRootDirectoryParts = sdCardRootDirectoryFull.split("/");
			mSdCardRootDirectory = sdCardRootDirectoryParts[sdCardRootDirectoryParts.length - 1];
		}				
	}
	
	/**
	 * Returns the subfolders of sPath, or of the external storage root when sPath is null, sorted
	 * by name ignoring case. Plain files and names starting with a dot are left out.
	 */
	public static List<File> getFolders(String sPath) {
		
		List<File> files = new ArrayList<File>();
		
		String directoryPath = null != sPath ? 
				sPath : 
					Environment.getExternalStorageDirectory().getAbsolutePath();
								
		File directory = new File(directoryPath);
		// A missing or unreadable folder, or unmounted storage, lists nothing.
		File[] directoryFiles = directory.listFiles();

		for (File aFile : null != directoryFiles ? directoryFiles : new File[0]) {
			if (null != aFile 
					&& aFile.isDirectory()
					&& null != aFile.getName()
					&& !aFile.getName().startsWith(".")) {				
				files.add(aFile);				
			}
		}
		
		Utils.doSort(files, new Comparator<File>() {
		
			@Override
			public int compare(File rec1, File rec2) {	
					return rec1.getName().toLowerCase().compareTo(rec2.getName().toLowerCase());
			}
		});

		return files;
		
	}
	
	/**
	 * ".agilekeychain" maps to 2 and ".1p4" maps to 1, in any letter case, the same codes
	 * validatePassword accepts. A null or empty path, or any other suffix, gives -999.
	 */
	public static int getKeychainFormat(String path) {
		
		int i = -999; 
		
		if (!TextUtils.isEmpty(path)) {
			if (path.toLowerCase().endsWith(".agilekeychain")) {
				i = 2;
			} else if (path.toLowerCase().endsWith(".1p4")) {
				i = 1;
			}
		}
		
		Utils.logMsg("gettingKeychainFormat for path:" + path + " format=" + i);
		return i;
	}
	
	/**
	 * Format -999 is invalid. Code 2 gets the agilekeychain layout check, and any other code,
	 * which can only be 1, gets the 1p4 check.
	 */
	public static boolean keychainFileValid(String path) {
		
		boolean bValid = false;
		
		int iKeychainFormat = getKeychainFormat(path);		
		bValid = iKeychainFormat == -999 ? 
				false : 
					iKeychainFormat == 2 ? 
							keychainFileValid1PassFormat(path) :
								keychainFileValid1PtFormat(path);
		
		return bValid;
	}
	
	/**
	 * Access method 1 means a local path from preferences, and 2 a path built from the keychain
	 * name under the dropbox folder. Any other method counts as not set. A null path from an empty
	 * name fails as format -999.
	 */
	public static boolean keychainLocationSetCorrectly(Context context) {
		
		int keyChainAccessMtd = MyPreferencesMgr.getKeyChainAccessMethod(context);
		String keyChainPath;
		if (keyChainAccessMtd == 1) {
			keyChainPath = MyPreferencesMgr.getKeychainFilePath(context);
		} else if (keyChainAccessMtd == 2) {
			keyChainPath = getKeychainPathInDropbox(context);
		} else {
			return false;
		}
		
		return keychainFileValid(keyChainPath);
	}
	
	/**
	 * Unlike keychainLocationSetCorrectly, every method other than 1 goes to the dropbox path, so
	 * an unset method still returns that path or null.
	 */
	public static String getKeyChainLocation(Context context) {
		
		int keyChainAccessMtd = MyPreferencesMgr.getKeyChainAccessMethod(context);
		String keyChainPath = keyChainAccessMtd == 1 ? 
				MyPreferencesMgr.getKeychainFilePath(context) : 
					getKeychainPathInDropbox(context);
		return keyChainPath;
	}
	
	/**
	 * Reads the whole download into memory, writes it to localFile, sets its modification time to
	 * timestamp and returns the bytes as UTF-8 text. Any failure is rethrown as a
	 * PasswordManagerException carrying the stack text. Both streams are closed in finally, and
	 * close errors are only logged.
	 */
	public static String downloadedFileToLocalFile(DropboxAPI.DropboxInputStream downloadedFile, 
			File localFile, long timestamp) throws PasswordManagerException {
		
    	FileOutputStream os = null;
    	String decryptedFileString = null;
    	byte[] fileAsBa = null;
    	
    	try {	    
    		fileAsBa =  inputStreamToBa(downloadedFile);    		
	    	
	        os = new FileOutputStream(localFile);
	        os.write(fileAsBa);
	        localFile.setLastModified(timestamp);
	        decryptedFileString = new String(fileAsBa, "UTF-8");
    	} catch (Exception ex) {			
			throw new PasswordManagerException(0,
					Utils.getExceptionStackAsString(ex));
		} finally {
			if (null != os) {
				try {
					os.close();    				
		    	} catch (Exception ex) {
		    		Utils.logMsg("error closing outstream:" + Utils.getExceptionMsg(ex));
		    	}    			
			}
			
			try {  
				downloadedFile.close();  			
		    } 
			catch (IOException ex) {
		    	Utils.logMsg("error closing instream:" + Utils.getExceptionMsg(ex));
			} 
    	}
    	return decryptedFileString;
	}
	
	public static String inputStreamToString(InputStream is) throws PasswordManagerException {
		
		String result = null;
		byte[] fileAsBa;
		
		try {
			fileAsBa = inputStreamToBa(is);    		
	    	result = new String(fileAsBa, "UTF-8");
		} catch (Exception ex) {
			throw new PasswordManagerException(0,
					Utils.getExceptionStackAsString(ex));    			 
		}
		
		return result;
	
	}
	
	/**
	 * The FileInputStream is closed inside inputStreamToBa. Every failure logs the same
	 * "FileNotFound" message, whatever its cause.
	 */
	public static byte[] fileContentToBa(File file) throws PasswordManagerException {
		
		byte[] result;
		
		try {
			InputStream is = new FileInputStream(file);    		
    		result = inputStreamToBa(is);
    	} catch (Exception ex) {
    		Utils.logMsg("FileNotFound:" + file.getName());
    		throw new PasswordManagerException(0,
    				Utils.getExceptionStackAsString(ex));    			
    	} 
	
		return result;
	}
	
	public static String fileContentToString(File file) throws PasswordManagerException {
		
		String result = null;
		byte[] fileAsBa;
		
		try {
			fileAsBa = fileContentToBa(file);    		
	    	result = new String(fileAsBa, "UTF-8");
		} catch (Exception ex) {
			throw new PasswordManagerException(0,
					Utils.getExceptionStackAsString(ex));    			 
		} 
	
		return result;
	}
	
	/**
	 * The suffix test is case-sensitive, so "Vault.AGILEKEYCHAIN" passes getKeychainFormat but not
	 * this check.
	 */
	public static boolean folderIsKeychain(File folder) {
    	
    	boolean bIsKeychain = false;
    	
    	String folderName = folder.getName();
    	if (folderName.endsWith(".agilekeychain") || folderName.endsWith(".1p4")) {
    		bIsKeychain = true;
    	} 
    	return bIsKeychain;
     }
	
    //Helper functions
	private static byte[] inputStreamToBa (InputStream is) throws Exception {    
    	BufferedInputStream bis = null;
    	byte[] buff = new byte[BUFFER_SIZE];
    	ByteArrayOutputStream baOs = null;
    	
    	try {  		    		
    		bis = new BufferedInputStream(is);

    		baOs = new ByteArrayOutputStream();
    		
    		int read = 0;
    		while ((read = bis.read(buff)) != -1) { 
    			baOs.write(buff, 0, read);
    		}    		
    		
    		return baOs.toByteArray();
    		
    	} finally {
    		if (null != baOs) {
    			try {
    				baOs.close();    				
    	    	} catch (Exception ex) {
    	    	}
    		}
    		
    		if (null != bis) {
    			try {
    				bis.close();
    	    	} catch (Exception ex) {
    	    	}    			
    		}
    	}
    }
        
    /**
     * Valid when path/data/default is a readable folder in which exactly two entries match
     * encryptionKeys.js or contents.js, ignoring case.
     */
    private static boolean keychainFileValid1PassFormat(String path) {
		
		boolean bValid = false;
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path + "/data/default");
			if (null != file
					&& file.exists() 
					&& file.isDirectory()
					&& file.canRead()) {
				FileFilter fileFilter = new FileFilter() {        			
        			@Override
        			public boolean accept(File file) {        				
        				String fileName =  file.getName();
        				return (fileName.equalsIgnoreCase("encryptionKeys.js")
        						|| fileName.equalsIgnoreCase("contents.js"));
        			}
        		};
        		
        		File[] fileArr = file.listFiles(fileFilter);
        		if (fileArr.length == 2) {
        			bValid = true;
        		} else {
        			bValid = false;
        		}
			}
		}	
		return bValid;
	}
			
	/**
	 * Valid only when path/cache/ is a readable folder holding exactly eight entries named
	 * 0000.cache to 0007.cache, ignoring case, and path/keys/enckey.js is a readable file.
	 */
	private static boolean keychainFileValid1PtFormat(String path) {
		
		boolean bValid = false;
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path + "/cache/");
			if (null != file
					&& file.exists() 
					&& file.isDirectory()
					&& file.canRead()) {
				bValid = true;
			} else {
				bValid = false;
			}		
			if (bValid) {
				//Check additional criteria: cache files 0000.cache to 0007.cache
				FileFilter fileFilter = new FileFilter() {        			
        			@Override
        			public boolean accept(File file) {        				
        				int i = 0;
        				int cnt = 8;
        				boolean bFound = false;
        				for (i=0;i<cnt;i++) {
        					// The %1 placeholder takes the digit, so i = 3 matches "0003.cache";
        					// only the single digits 0 to 7 are tried.
        					if (file.getName().equalsIgnoreCase("000%1.cache".replace("%1", new Integer(i).toString()))) {
        						bFound = true;
        						break;
        					}
        				}
        				return bFound;
        			}
        		};        		
        		File[] fileArr = file.listFiles(fileFilter);
        		if (fileArr.length == 8) {
        			bValid = true;
        		} else {
        			bValid = false;
        		}
        		if (bValid) {
					File keychainFile = new File(path + "/keys/" + "enckey.js");
					if (null != keychainFile
							&& keychainFile.exists()
							&& keychainFile.isFile()
							&& keychainFile.canRead()) {
						bValid = true;
					} else {
						bValid = false;
					}
        		}
			}
		}	
		return bValid;
	}
	
	/**
	 * Returns null for an empty keychain name. Otherwise a leading slash is ensured, so
	 * "Vault.agilekeychain" becomes the storage root plus "/dropbox/Vault.agilekeychain".
	 */
	private static String getKeychainPathInDropbox(Context context) {
		String path = null;
		String keychainName = MyPreferencesMgr.getKeyChainName(context);
		if (TextUtils.isEmpty(keychainName)) {
			return path;
		} else {
			keychainName = keychainName.startsWith("/") ? 
					keychainName : ("/" + keychainName);
			path = Environment.getExternalStorageDirectory() + "/dropbox" + keychainName;
		}
		return path;
	}
	

}
