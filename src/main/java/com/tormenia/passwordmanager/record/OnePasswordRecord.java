/*
 * Models one keychain item. A factory maps a type name to a concrete subclass, then one of the
 * init methods fills the listing fields from a keyed JSON object or a positional JSON array.
 * loadRecord later reads the item's own file to get the encrypted payload, location and security
 * level. A subclass's initPropertiesList decrypts that payload through
 * getSecureContentDecryptedString and fills mPropertiesGroupList with label/value rows, using the
 * helpers here. Failures in these steps are not thrown to the caller; they replace the group list
 * with a single ERROR row. Equality and hashing use only the uuid, ignoring case, while ordering
 * uses the display lines.
 */
package com.tormenia.passwordmanager.record;

import android.content.Context;
import android.text.TextUtils;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.manager.EncryptionMgr;
import com.tormenia.passwordmanager.manager.FileMgr;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.support.Labels;
import com.tormenia.passwordmanager.support.PasswordManagerException;
import com.tormenia.passwordmanager.support.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply initPropertiesList, which turns the decrypted payload into rows, and
 * getKeyChainType, the code that belongsToKeyChainType compares against.
 */
public abstract class OnePasswordRecord implements Serializable, Comparable<OnePasswordRecord>
{
	private static final long serialVersionUID = -6896237894575520006L;
	
	/**
	 * Holds the item's "encrypted" value as read by loadRecord; it stays null until then, which is
	 * what isAlreadySelected tests.
	 */
	private String mEncryptedString;
	private String mUuID;
	private String mTitle;
	/**
	 * Set only by getNewOnePassRec. init(JSONArray) reads it, so a record must come from that
	 * factory before init is called.
	 */
	private String mTypeName;
	private String mSecurityLevel;
	protected String mParentUuid;	
	private boolean mIsDeleted;
	private String mDisplayStringLine1;
	private String mDisplayStringLine2;
	
	protected String mLocationDomain;
	protected String mLocationKey;
	protected String mLocation;

	protected transient String mSecureContentString = null;
	
	/**
	 * Holds one inner list per displayed group of rows. Empty groups are never added, and the
	 * error helpers clear the list so that an error row stands alone.
	 */
	protected List<List<RecordProperty>> mPropertiesGroupList = new ArrayList<List<RecordProperty>>();
	
	public abstract void initPropertiesList(Context context);
	protected abstract int getKeyChainType();
	
	public boolean isDeleted()
	{
		return mIsDeleted;
	}
	
	public boolean isFolder()
	{
		return false;
	}
	
	/**
	 * An empty folder uuid is reported as null, so callers need only a null check for top-level
	 * items.
	 */
	public String getParentUuid()
	{
		if(TextUtils.isEmpty(mParentUuid))
		{
			return null;
		}
		return mParentUuid;
	}
		
	public int compareTo(OnePasswordRecord another)
	{
		int result = getDisplayListStrLine1().compareToIgnoreCase(another.getDisplayListStrLine1());
		if(result == 0)
		{
			result = getDisplayListStrLine2().compareToIgnoreCase(another.getDisplayListStrLine2());
		}
		return result;
	}
	
	/**
	 * Only a live, non-folder item with a type name can match; a deleted item returns false even
	 * for code 7.
	 */
	public boolean belongsToKeyChainType(int type)
	{
		if(!TextUtils.isEmpty(mTypeName) && !isFolder() && !mIsDeleted)
		{
			// Type 7 matches every record type.
			if((type == getKeyChainType()) || (type == 7))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * True once loadRecord has found a non-empty "encrypted" value for this item.
	 */
	public boolean isAlreadySelected()
	{
		return !TextUtils.isEmpty(mEncryptedString);	
	}
	
	
	/**
	 * Matches the type name exactly, with two exceptions: "wallet.onlineservices.Email" and its
	 * ".v2" form both give EmailAccount, and any name starting with "wallet.financial.BankAccount"
	 * gives BankAccount. An unknown name returns null, and a null name throws NullPointerException
	 * in isRecordType. The given name is stored on the record for the later display and type
	 * checks.
	 */
	public static OnePasswordRecord getNewOnePassRec(String typeName)
	{
		OnePasswordRecord record = null;
		if(isRecordType(typeName, "webforms.WebForm"))
		{
			record = new WebForm();
		}
		else if(isRecordType(typeName, "wallet.computer.License"))
		{
			record = new License();
		}
		else if(isRecordType(typeName, "wallet.computer.UnixServer"))
		{
			record = new UnixServer();
		}
		else if(isRecordType(typeName, "wallet.government.Passport"))
		{
			record = new Passport();
		}
		else if(isRecordType(typeName, "wallet.government.SsnUS"))
		{
			record = new SsnUS();
		}
		else if(isRecordType(typeName, "identities.Identity"))
		{
			record = new IdentityRecord();
		}
		else if(isRecordType(typeName, "securenotes.SecureNote"))
		{
			record = new SecureNoteRecord();
		}
		else if(isRecordType(typeName, "wallet.onlineservices.iTunes"))
		{
			record = new Itunes();
		}
		else if(isRecordType(typeName, "wallet.government.DriversLicense"))
		{
			record = new DriverLicense();
		}
		else if(isRecordType(typeName, "wallet.financial.CreditCard"))
		{
			record = new CreditCard();
		}
		else if(isRecordType(typeName, "wallet.computer.Database"))
		{
			record = new DatabaseRecord();
		}
		else if(isRecordType(typeName, "wallet.government.HuntingLicense"))
		{
			record = new HuntingLicense();
		}
		else if(isRecordType(typeName, "wallet.membership.Membership"))
		{
			record = new Membership();
		}
		else if(isRecordType(typeName, "wallet.membership.RewardProgram"))
		{
			record = new Rewards();
		}
		else if(isRecordType(typeName, "wallet.computer.Router"))
		{
			record = new Airport();
		}
		else if(isRecordType(typeName, "wallet.onlineservices.AmazonS3"))
		{
			record = new AmazonS3();
		}
		else if(isRecordType(typeName, "wallet.onlineservices.FTP"))
		{
			record = new FtpAccount();
		}
		else if(isRecordType(typeName, "wallet.onlineservices.InstantMessenger"))
		{
			record = new InstantMessenger();
		}
		else if(isRecordType(typeName, "wallet.onlineservices.ISP"))
		{
			record = new InternetProvider();
		}
		else if(isRecordType(typeName, "wallet.onlineservices.DotMac"))
		{
			record = new MobileMe();
		}
		else if(isRecordType(typeName, "wallet.onlineservices.GenericAccount"))
		{
			record = new GenericAccount();
		}
		else if(isRecordType(typeName, "passwords.Password"))
		{
			record = new Password();
		}		
		else if(isRecordType(typeName, "system.folder.Regular"))
		{
			record = new Folder();
		}
		else if(isRecordType(typeName, "wallet.onlineservices.Email") || isRecordType(typeName, "wallet.onlineservices.Email.v2"))
		{
			record = new EmailAccount();
		}
		else if(typeName.startsWith("wallet.financial.BankAccount"))
		{
			record = new BankAccount();
		}
		
		if(record != null)
		{
			record.mTypeName = typeName;
		}
		
		return record;
	}
	
	/**
	 * Fills the listing fields from a keyed JSON object; getJsonProperty leaves a field null when
	 * its key is absent.
	 */
	public OnePasswordRecord init(JSONObject obj, Context context) throws JSONException, PasswordManagerException
	{		
		mTitle = getJsonProperty(obj, "title");
		mUuID = getJsonProperty(obj, "uuid");
		mParentUuid = getJsonProperty(obj, "folderUuid");
		mLocationDomain = getJsonProperty(obj, "locationKey");
		mLocation = getJsonProperty(obj, "location");
		
		// The item is deleted only when "trashed" is present and its string form equals "true"; a
		// missing key means not deleted.
		mIsDeleted = obj.has("trashed") && obj.getString("trashed").equals("true");
		
		mDisplayStringLine2 = Utils.getResourceString(getTypeName(), context);
		
		mDisplayStringLine1 = getTitle();
		
		// Takes the security level from the top level first, then from "openContents", and falls
		// back to "SL5" when neither has it; decryption later passes this value on.
		if(obj.has("securityLevel"))
		{
			mSecurityLevel = obj.getString("securityLevel");
		}
		else if(obj.has("openContents"))
		{
			JSONObject openContentsObj = obj.getJSONObject("openContents");
			if(openContentsObj.has("securityLevel"))
			{
				mSecurityLevel = openContentsObj.getString("securityLevel");
			}
			else
			{
				mSecurityLevel = "SL5";
			}
		}
		else
		{
			mSecurityLevel = "SL5";
		}
		
		return this;
	}
	
    /**
     * Reads a positional array: index 0 is the uuid, 2 the title, 5 the folder uuid and, for web
     * forms only, 3 the location domain. mTypeName must already be set by getNewOnePassRec.
     */
    public OnePasswordRecord init(JSONArray obj, Context context) throws JSONException, PasswordManagerException
	{		
		mTitle = obj.getString(2);
		mUuID = obj.getString(0);
		mParentUuid = obj.getString(5);
		
		if(this instanceof WebForm)
		{
			mLocationDomain = obj.getString(3);
		}
		
		// A type name ending in "Tombstone" marks the item deleted whatever the array holds.
		// Otherwise only an eight-element array carries a flag, at index 7, and "y" or "Y" there
		// means deleted; a seven-element array is never deleted.
		if(mTypeName.endsWith("Tombstone"))
		{
			mIsDeleted = true;
		}
		else if(obj.length() == 8)
		{
			mIsDeleted = obj.getString(7).equalsIgnoreCase("Y");
		}
		else
		{
			mIsDeleted = false;
		}
		
		mDisplayStringLine2 = Utils.getResourceString(getTypeName(), context);
		
		mDisplayStringLine1 = getTitle();
		
		return this;
	}
    
    /**
     * Defaults to the large icon; subclasses such as Passport return a separate small drawable.
     */
    public int getSmallIconResId()
    {
    	return getIconResId();
    }
    
    /**
     * A value of 0 means no icon resource.
     */
    public int getIconResId()
    {
    	return 0;
    }
    
	
	public String getSecurityLevel()
	{
		return mSecurityLevel;
	}
	
	/**
	 * Reads <keychain location>/data/default/<uuid>.1password and takes the location key,
	 * location, encrypted payload and security level from it. It never throws. A missing or
	 * unreadable file becomes a not-found ERROR row, and any read or parse failure becomes a
	 * corrupted-file row.
	 */
	public void loadRecord(Context context)
	{
		String keyChainLocation = FileMgr.getKeyChainLocation(context);
		String itemFileDir = keyChainLocation + "/data/default";
		
		File itemFile = new File(itemFileDir, getUuid() + ".1password");					
		
		try
		{
			if(itemFile == null || !itemFile.exists() || !itemFile.isFile() || !itemFile.canRead())
			{
				// In the message template, %1 becomes the file name and %2 the keychain location.
				// The exception is caught just below, and its message becomes the ERROR row.
				throw new PasswordManagerException(0, context.getString(R.string.FileDoesnotExist).replace("%1", getUuid() + ".1password").replace("%2", keyChainLocation));											
			}
			
			String itemFileContent = FileMgr.fileContentToString(itemFile);
			
			JSONObject itemObj = new JSONObject(itemFileContent);
			
			//We need to load the locationKey and location.
			mLocationKey = getJsonProperty(itemObj, "locationKey");	
			mLocation = getJsonProperty(itemObj, "location");
					
			mEncryptedString = getJsonProperty(itemObj, "encrypted");
			
			// Uses the same precedence as init: top level, then "openContents", then "SL5". The
			// value from the item file replaces the one from the listing.
			if(itemObj.has("securityLevel"))
			{
				mSecurityLevel = itemObj.getString("securityLevel");
			}
			else if(itemObj.has("openContents"))
			{
				JSONObject openContentsObj = itemObj.getJSONObject("openContents");
				if(openContentsObj.has("securityLevel"))
				{
					mSecurityLevel = openContentsObj.getString("securityLevel");
				}
				else
				{
					mSecurityLevel = "SL5";
				}
			}
			else
			{
				mSecurityLevel = "SL5";
			}
			
		}
		catch(PasswordManagerException ex)
		{
			addFileMissingMsg(ex);
		}	
		catch(Exception e)
		{
			addFileCorruptedMsg(context, Utils.getExceptionMsg(e));
		}
	}	
	
	/**
	 * Empty groups are dropped, so subclasses can build a group and add it without checking
	 * whether any field was found.
	 */
	protected void addPropertyGroupToList(List<RecordProperty> propertyGroup)
	{
		if(!propertyGroup.isEmpty())
		{
			mPropertiesGroupList.add(propertyGroup);
		}
	}
	
	public String getLocation()
	{
		return mLocation;
	}
	
	public String getLocationKey()
	{
		return mLocationKey;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
	
	public String getTypeName()
	{
		return mTypeName;
	}
	
	/**
	 * Never returns null; an empty or missing value gives "".
	 */
	public String getDisplayListStrLine1()
	{
		if(TextUtils.isEmpty(mDisplayStringLine1))
		{
			return "";
		}
		else
		{
			return mDisplayStringLine1;
		}
	}
	
	public String getDisplayListStrLine2()
	{
		if(TextUtils.isEmpty(mDisplayStringLine2))
		{
			return "";
		}
		else
		{
			return mDisplayStringLine2;
		}
	}
	
	/**
	 * Decrypts the stored payload with the item's security level and the keychain length
	 * preference. Any failure is logged and returned as the sentinel
	 * "UNABLE_DECRYPT_SECURE_CONTENT" instead of thrown; subclasses compare the result against it
	 * to choose the decryption error row.
	 */
	public String getSecureContentDecryptedString(Context context)
	{
		String decryptedString = "";
		
		try
		{
			decryptedString = EncryptionMgr.decrypt(mEncryptedString,  getSecurityLevel(), MyPreferencesMgr.getKeychainLength(context));
		}
		catch(Exception e)
		{
			Utils.logMsg("cannot deobfuscate secure contents:" + Utils.getExceptionMsg(e));
			decryptedString = "UNABLE_DECRYPT_SECURE_CONTENT";
		}
		
		return decryptedString;
	}
	
	public String getUuid()
	{
		return mUuID;
	}
	
	public List<List<RecordProperty>> getPropertiesGroupList()
	{
		return mPropertiesGroupList;
	}
	
	@Override
	public int hashCode()
	{
		// The hash depends only on the uuid in lower case, as equals ignores case. A null uuid
		// hashes to 31 + 0 = 31.
		int prime = 31;
		int result = prime + ((mUuID == null)? 0 : mUuID.toLowerCase().hashCode());
		return result;
	}

	/**
	 * Two records are equal when their uuids match ignoring case, so "ABC" equals "abc"; a record
	 * with a null uuid equals only itself. The subclass is not compared, so records of different
	 * types can be equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj == this)
		{
			return true;
		}
		
		if(obj == null || !(obj instanceof OnePasswordRecord))
		{
			return false;
		}
		
		OnePasswordRecord objRec = (OnePasswordRecord) obj;
		if(mUuID == null || !(mUuID.equalsIgnoreCase(objRec.getUuid())))
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Clears existing groups and shows one ERROR row, with the template's %1 replaced by the
	 * display title ("" when there is none).
	 */
	protected void addUnableToDecryptSecureContentMsg(Context context)
	{
		mPropertiesGroupList.clear();
		
		List<RecordProperty> propertyGroup = new ArrayList<RecordProperty>();
		
		String title = "";
		if(getDisplayListStrLine1() != null)
		{
			title = getDisplayListStrLine1();
		}
		
		propertyGroup.add(new RecordProperty("ERROR", context.getString(R.string.UnableToDecryptSecureContentMsg).replace("%1", title)));
		addPropertyGroupToList(propertyGroup);
	}
	
	/**
	 * Clears the groups and shows one ERROR row with the given text in place of %1.
	 */
	protected void addErrorMsg(Context context, String errorMsg)
	{
		mPropertiesGroupList.clear();
		
		List<RecordProperty> propertyGroup = new ArrayList<RecordProperty>();
		
		propertyGroup.add(new RecordProperty("ERROR", context.getString(R.string.CannotShowItemMsg)
				.replace("%1", errorMsg)));
		addPropertyGroupToList(propertyGroup);
	}
	
    /**
     * Works like addErrorMsg, but the template's %1 is the uuid and %2 the error text.
     */
    protected void addFileCorruptedMsg(Context context, String errorMsg)
    {
    	
		mPropertiesGroupList.clear();
		
		List<RecordProperty> propertyGroup = new ArrayList<RecordProperty>();
		
		propertyGroup.add(new RecordProperty("ERROR", context.getString(R.string.CorruptedItemFileMsg)
				.replace("%1", getUuid())
				.replace("%2", errorMsg)));
		addPropertyGroupToList(propertyGroup);
    }
    
	/**
	 * Uses the exception's message, as built in loadRecord, as the row text.
	 */
	protected void addFileMissingMsg(PasswordManagerException ex)
	{
		mPropertiesGroupList.clear();
		
		List<RecordProperty> propertyGroup = new ArrayList<RecordProperty>();
		
		propertyGroup.add(new RecordProperty("ERROR", Utils.getExceptionMsg(ex)));
		addPropertyGroupToList(propertyGroup);
	}
    
	/**
	 * Adds the "notesPlain" value as its own comment-typed group after the caller's groups.
	 * Nothing is added when the value is missing or empty.
	 */
	protected void addCommentProperty(JSONObject secureContentObj) throws Exception
	{
		String attachmentNameContent = getJsonProperty(secureContentObj, "notesPlain");
		if(!TextUtils.isEmpty(attachmentNameContent))
		{
			List<RecordProperty> attachmentNamePropertyList = new ArrayList<RecordProperty>();
			attachmentNamePropertyList.add(new RecordProperty(Labels.ATTACHMENT, attachmentNameContent, RecordProperty.RECORD_PROPERTY_TYPE_COMMENT));							
			addPropertyGroupToList(attachmentNamePropertyList);
		}
	}
	
	/**
	 * Returns null when the key is missing or its value cannot be read as a string; the failure is
	 * only logged.
	 */
	protected String getJsonProperty(JSONObject obj, String key)
	{
		String jsonValue = null;
		
		if(obj.has(key))
		{
			try
			{
				jsonValue = obj.getString(key);
			}
			catch(Exception e)
			{
				Utils.logMsg("obj " + mUuID + "  Cannot get property value for the property: " + key);
			}
		}
		
		return jsonValue;
	}
	
	protected void addToPropertyGroup(List<RecordProperty> propertyGroup, JSONObject secureContentObj, String propertyKey, String labelString)
	{
		addToPropertyGroup(propertyGroup, secureContentObj, propertyKey, labelString, RecordProperty.RECORD_PROPERTY_TYPE_STD);
	}
	
	/**
	 * Appends a row only when the key exists and its value is non-empty. Read failures are logged
	 * and skipped, so one bad field does not stop the rest of the group.
	 */
	protected void addToPropertyGroup(List<RecordProperty> propertyGroup, JSONObject secureContentObj, String propertyKey, String labelString, int propertyType)
	{
		if(secureContentObj.has(propertyKey))
		{		
			try
			{
				String propertyValue = secureContentObj.getString(propertyKey);
				
				if(!TextUtils.isEmpty(propertyValue))
				{
					propertyGroup.add(new RecordProperty(labelString, propertyValue, propertyType));
				}
			}
			catch(Exception e)
			{
				Utils.logMsg("obj " + getUuid() + "  Cannot get property value for the property: " + propertyKey);
			}
		}
	}
	
	private static boolean isRecordType(String typeNameStr, String typeName)
	{
		return typeNameStr.equals(typeName);
	}
	
	/**
	 * One label/value row of a property group. The type holds one of the codes below and defaults
	 * to STD.
	 */
	public class RecordProperty implements Serializable
	{
		private static final long serialVersionUID = -985313360334802245L;
		
		String label;
		String value;
		int type;
		
		public String getLabel()
		{
			return label;
		}

		public int getType()
		{
			return type;
		}

		public String getValue()
		{
			return value;
		}
		
		public static final int RECORD_PROPERTY_TYPE_STD = 1;
		public static final int RECORD_PROPERTY_TYPE_BLANK = 2;
		public static final int RECORD_PROPERTY_TYPE_PHONE = 3;
		public static final int RECORD_PROPERTY_TYPE_EMAIL = 4;
		public static final int RECORD_PROPERTY_TYPE_LINK = 5;
		public static final int RECORD_PROPERTY_TYPE_COMMENT = 6;
		public static final int RECORD_PROPERTY_TYPE_ADDRESS = 7;
		public static final int RECORD_PROPERTY_TYPE_PWD = 8;
		
		RecordProperty(String label, String value, int type)
		{
			this.label = label;
			this.value = value;
			this.type = type;
		}
		
		/**
		 * Sets the row type to RECORD_PROPERTY_TYPE_STD.
		 */
		RecordProperty(String label, String value)
		{
			this.label = label;
			this.value = value;
			this.type = RECORD_PROPERTY_TYPE_STD;
		}
		
	}

}
