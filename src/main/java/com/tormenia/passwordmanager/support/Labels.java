/*
 * Holds the display text for each record field identifier in public static strings, which
 * initLabels fills from the app's string resources with one getString call per field. Every field
 * is null until initLabels runs, so it has to be called with a Context before any code reads a
 * label. A later call overwrites each value with the text that the given Context resolves. Each
 * assignment is independent of the others, so the order of the loads has no effect on the result.
 */
package com.tormenia.passwordmanager.support;

import android.content.Context;

import com.tormenia.passwordmanager.R;

public class Labels {
	//Display String For field identifiers
	public  static String USERNAME ;
	public  static String PASSWORD;
	public  static String BASE_STATION_NAME ;
	public  static String BASE_STATION_PWD ;
	public  static String SERVER_IP_ADDRESS ;
	public  static String AIR_PORT_ID ;
	public  static String NETWORK_NAME ;
	public  static String WIRELESS_SECURITY ;
	public  static String WIRELESS_NETWORK_PWD ;
	public  static String ATTACHED_STORAGE_PWD ;
	
	/**
	 * Like every label in this class, this field is not final and starts as null, because its text
	 * can only be read once initLabels receives a Context.
	 */
	public static String ATTACHMENT;
	public static String TYPE;
	public static String SERVER;
	public static String PORT;
	public static String DATABASE;
	public static String SID;
	public static String ALIAS;
	public static String CONNECTION_OPTION;
	
	
	
	/**
	 * Adding a label takes two steps: declare a field here and assign it in initLabels. A field
	 * that is declared but never assigned stays null, and any code that formats or compares it
	 * then sees null instead of text.
	 */
	public static String TAG;
	public static String PATH;
	public static String PROVIDER;
	public static String PROVIDER_WEBSITE;
	
	/**
	 * initLabels loads PHONE_TOLL_FREE between PROVIDER and PROVIDER_WEBSITE, so the declaration
	 * order here does not match the load order there. That is harmless because no assignment
	 * depends on another.
	 */
	public static  String PHONE_TOLL_FREE;
	public static  String PHONE_LOCAL;
	public static  String PHONE_INTERNATIONAL;
	public static  String EMAIL;

	public  static  String ACCESS_KEY;
	public  static  String ACCESS_KEY_ID;
	
	public  static  String BANK_NAME;
	public  static  String ACCOUNT_NAME;
	public  static  String ROUTING_NUMBER;
	public  static  String ACCOUNT_NO;
	public  static  String SWIFT_CODE;
	public  static  String IBAN_NUMBER;
	public  static  String PIN;
	
	
	/**
	 * PHONE and ADDRESS are separate labels with their own resources, lbl_Phone and lbl_Address.
	 * The PHONE_* and ADDRESS1/ADDRESS2 fields read different ids and do not fall back to these
	 * two.
	 */
	public  static  String PHONE;
	public  static  String ADDRESS;
	
	public  static  String DATABASE_TYPE;
	public  static  String USES_SSL;
	public  static  String AUTHENTICATION_METHOD;
	public  static  String ACCOUNT_TYPE;
	/**
	 * This label reads lbl_UserName_email_id, a different resource from the one behind USERNAME,
	 * so the two can show different text.
	 */
	public  static  String USER_NAME_EMAIL_ID;
	public  static  String CARDHOLDER_NAME;
	/**
	 * NUMBER is declared in this group, but initLabels assigns it in the later block that starts
	 * with FULL_NAME.
	 */
	public  static  String NUMBER;
	public  static  String VERIFICATION_NUMBER;
	public  static  String EXPIRY_DATE;
	public  static  String VALID_FROM;
	public  static  String ISSUING_BANK;
	public  static  String CREDIT_LIMIT;
	public  static  String CASH_WITHDRAWAL_LIMIT;
	public  static  String INTEREST_RATE;
	public  static  String ISSUE_NUMBER;

	public  static  String WEBSITE;
	
	public  static  String FULL_NAME;
	public  static  String SEX;
	public  static  String HEIGHT;
	public  static  String LICENSE_CLASS;
	public  static  String CONDITIONS;
	public  static  String STATE;
	public  static  String COUNTRY;
	
	public  static  String URL;
	public  static  String AUTOLOGIN;
	
	/**
	 * From FIRST_NAME to DIALUP_ACCESS_NO, initLabels loads the fields in exactly this declaration
	 * order, which makes this block easy to check against the loader line by line.
	 */
	public  static  String FIRST_NAME ;
	public  static  String INITIAL ;
	public  static  String LAST_NAME ;
	public  static  String BIRTH_DATE ;
	public  static  String BIRTH_PLACE ;
	public  static  String OCCUPATION ;
	public  static  String COMPANY ;
	public  static  String DEPARTMENT ;
	public  static  String JOB_TITLE ;
	public  static  String ADDRESS1 ;
	public  static  String ADDRESS2 ;
	public  static  String CITY_TOWN_SUBURB ;
	public  static  String POSTAL_ZIP ;
	public  static  String PHONE_DEFAULT ;
	public  static  String PHONE_HOME ;
	public  static  String PHONE_CELL ;
	public  static  String PHONE_BUSINESS ;
	public  static  String REMINDER_QUESTION ;
	public  static  String REMINDER_ANSWER ;
	public  static  String ICQ ;
	public  static  String SKYPE ;
	public  static  String AOL ;
	public  static  String YAHOO ;
	public  static  String MSN ;
	public  static  String FORUM_SIGNATURE ;
	public  static  String APPROVED_WILDLIFE ;
	public  static  String MAXIMUM_QUOTA ;
	public  static  String USER_ID ;
	public  static  String DIALUP_ACCESS_NO ;

	public static  String LICENSE_KEY;
	public static  String LICENSED_TO;
	public static  String REGISTERED_EMAIL;
	
	public static  String DOWNLOAD_PAGE;
	public static  String PUBLISHER;
	public static  String RETAIL_PRICE;
	public static  String SUPPORT_EMAIL;
	
	public static  String PURCHASE_DATE;
	public static  String ORDER_NO;
	public static  String ORDER_TOTAL;

	public static  String AVAIL_DISK_STORAGE;
	public static  String RENEWAL_DATE;
	public static  String ACTIVATION_KEY;
	public static  String MEMBER_NAME;
	public static  String MEMBERSHIP_NO;
	public static  String MEMBERSHIP_NO_ADDITIONAL;
	public static  String MEMBERSHIP_SINCE;
	public static  String PHONE_CUST_SERVICE;
	public static  String PHONE_RESERVATIONS;
	
	public static  String ISSUING_COUNTRY;
	public static  String NATIONALITY;
	public static  String ISSUING_AUTHORITY;
	public static  String ISSUED_DATE;
	/**
	 * The three ADM_CONSOLE_* fields share a prefix, but the password label reads
	 * lbl_AdminConsolePwd rather than an id starting with lbl_AdmConsole.
	 */
	public static  String ADM_CONSOLE_URL;
	public static  String ADM_CONSOLE_USERNAME;
	public static  String ADM_CONSOLE_PWD;
	public static  String SUPPORT_URL;
	public static  String SUPPORT_PHONE;
	public static  String NAME;
	
	public static  String APPLE_ID;
	public static  String SECURITY_QUESTION;
	public static  String SECURITY_ANSWER;

	/**
	 * Overwrites every label field by looking up its string resource through the given Context, so
	 * the strings match that Context's current resource configuration. A null context throws a
	 * NullPointerException on the first lookup and leaves every field unchanged. If a lookup
	 * throws partway through, the fields before it hold new text and the fields after it keep
	 * their old values, which are null on the first call.
	 */
	public static void initLabels(Context context){
		// The BEGIN and END log lines bracket the lookups. A BEGIN without a matching END in the
		// log means one of the getString calls threw.
		Utils.logMsg("BEGIN getting resources");
		 // Context.getString resolves the text for the Context's current locale and configuration.
		 // Calling initLabels again with another Context therefore replaces every label with that
		 // Context's text.
		 USERNAME = context.getString(R.string.lbl_UserName);
		 PASSWORD = context.getString(R.string.lbl_Pwd);
		 BASE_STATION_NAME = context.getString(R.string.lbl_BaseStationName);
		 BASE_STATION_PWD = context.getString(R.string.lbl_BaseStationPwd);
		 SERVER_IP_ADDRESS = context.getString(R.string.lbl_ServerIpAddress);
		 AIR_PORT_ID = context.getString(R.string.lbl_AirPort_Id);
		 NETWORK_NAME = context.getString(R.string.lbl_Network_Name);
		 WIRELESS_SECURITY = context.getString(R.string.lbl_Wireless_Security);
		 WIRELESS_NETWORK_PWD = context.getString(R.string.lbl_Wireless_network_pwd);
		 ATTACHED_STORAGE_PWD = context.getString(R.string.lbl_Attached_Storage_pwd);

		 ATTACHMENT = context.getString(R.string.lbl_Attachment);
		 TYPE = context.getString(R.string.lbl_Type);
		 SERVER = context.getString(R.string.lbl_Server);
		 PORT = context.getString(R.string.lbl_Port);
		 DATABASE = context.getString(R.string.lbl_Database);
		 SID = context.getString(R.string.lbl_Sid);
		 ALIAS = context.getString(R.string.lbl_Alias);
		 CONNECTION_OPTION = context.getString(R.string.lbl_Connection_options);

		 TAG = context.getString(R.string.lbl_Tag);
		 PATH = context.getString(R.string.lbl_Path);
		 PROVIDER = context.getString(R.string.lbl_Provider);
		 PHONE_TOLL_FREE = context.getString(R.string.lbl_Phone_toll_free);
		 PROVIDER_WEBSITE = context.getString(R.string.lbl_Provider_Website);
		 PHONE_LOCAL = context.getString(R.string.lbl_Phone_local);
		 PHONE_INTERNATIONAL = context.getString(R.string.lbl_Phone_international);
		 EMAIL = context.getString(R.string.lbl_Email);

		 ACCESS_KEY = context.getString(R.string.lbl_Access_key);
		 ACCESS_KEY_ID = context.getString(R.string.lbl_Access_key_id);

		 BANK_NAME = context.getString(R.string.lbl_BankName);
		 ACCOUNT_NAME = context.getString(R.string.lbl_AccountName);
		 ROUTING_NUMBER = context.getString(R.string.lbl_RoutingNumber);
		 ACCOUNT_NO = context.getString(R.string.lbl_AccountNumber);
		 SWIFT_CODE = context.getString(R.string.lbl_SwiftCode);
		 IBAN_NUMBER = context.getString(R.string.lbl_IbanNumber);
		 PIN = context.getString(R.string.lbl_Pin);

		 PHONE= context.getString(R.string.lbl_Phone);
		 ADDRESS = context.getString(R.string.lbl_Address);

		 DATABASE_TYPE = context.getString(R.string.lbl_DatabaseType);
		 USES_SSL = context.getString(R.string.lbl_UsesSSL);
		 AUTHENTICATION_METHOD = context.getString(R.string.lbl_AuthenticationMethod);
		 ACCOUNT_TYPE= context.getString(R.string.lbl_Account_type);
		 USER_NAME_EMAIL_ID= context.getString(R.string.lbl_UserName_email_id);
		 CARDHOLDER_NAME= context.getString(R.string.lbl_CardHolderName);
		 VERIFICATION_NUMBER= context.getString(R.string.lbl_VerificationNumber);
		 EXPIRY_DATE= context.getString(R.string.lbl_ExpiryDate);
		 VALID_FROM= context.getString(R.string.lbl_ValidFrom);
		 ISSUING_BANK= context.getString(R.string.lbl_IssuingBank);

		 CREDIT_LIMIT= context.getString(R.string.lbl_CreditLimit);
		 CASH_WITHDRAWAL_LIMIT= context.getString(R.string.lbl_CashWithdrawalLimit);
		 INTEREST_RATE= context.getString(R.string.lbl_InterestRate);
		 ISSUE_NUMBER= context.getString(R.string.lbl_IssueNumber);
		 WEBSITE = context.getString(R.string.lbl_Website);

		 // NUMBER is assigned here, although it is declared next to CARDHOLDER_NAME.
		 NUMBER = context.getString(R.string.lbl_Number);
		 FULL_NAME = context.getString(R.string.lbl_FullName);
		 SEX = context.getString(R.string.lbl_Sex);
		 HEIGHT = context.getString(R.string.lbl_Height);
		 LICENSE_CLASS = context.getString(R.string.lbl_LicenseClass);
		 CONDITIONS = context.getString(R.string.lbl_Conditions);
		 STATE = context.getString(R.string.lbl_State);
		 COUNTRY = context.getString(R.string.lbl_Country);

		 URL = context.getString(R.string.lbl_Url);
		AUTOLOGIN=context.getString(R.string.lbl_Autologin);

		FIRST_NAME=context.getString(R.string.lbl_FirstName);
		INITIAL=context.getString(R.string.lbl_Initial);
		LAST_NAME=context.getString(R.string.lbl_LastName);
		BIRTH_DATE=context.getString(R.string.lbl_BirthDate);
		BIRTH_PLACE=context.getString(R.string.lbl_BirthPlace);
		OCCUPATION=context.getString(R.string.lbl_Occupation);
		COMPANY=context.getString(R.string.lbl_Company);
		DEPARTMENT=context.getString(R.string.lbl_Department);
		JOB_TITLE=context.getString(R.string.lbl_JobTitle);
		ADDRESS1=context.getString(R.string.lbl_Address1);

		ADDRESS2=context.getString(R.string.lbl_Address2);
		CITY_TOWN_SUBURB=context.getString(R.string.lbl_CityTownSuburb);
		POSTAL_ZIP=context.getString(R.string.lbl_PostalZip);
		PHONE_DEFAULT=context.getString(R.string.lbl_PhoneDefault);
		PHONE_HOME=context.getString(R.string.lbl_PhoneHome);
		PHONE_CELL=context.getString(R.string.lbl_PhoneCell);
		PHONE_BUSINESS=context.getString(R.string.lbl_PhoneBusiness);
		REMINDER_QUESTION=context.getString(R.string.lbl_ReminderQuestion);
		REMINDER_ANSWER=context.getString(R.string.lbl_ReminderAnswer);

		ICQ=context.getString(R.string.lbl_ICQ);
		SKYPE=context.getString(R.string.lbl_Skype);
		AOL=context.getString(R.string.lbl_Aol);
		YAHOO=context.getString(R.string.lbl_Yahoo);
		MSN=context.getString(R.string.lbl_Msn);
		FORUM_SIGNATURE=context.getString(R.string.lbl_ForumSignature);
		APPROVED_WILDLIFE=context.getString(R.string.lbl_ApprovedWildLife);
		MAXIMUM_QUOTA=context.getString(R.string.lbl_MaximumQuota);
		USER_ID=context.getString(R.string.lbl_UserId);
		DIALUP_ACCESS_NO=context.getString(R.string.lbl_DialupAccessNo);
		
		
		LICENSE_KEY	=context.getString(R.string.lbl_LicenseKey);
		LICENSED_TO=context.getString(R.string.lbl_LicensedTo);	
		// Resource ids are used exactly as R names them, and a field name does not have to match
		// its id. The same holds for AVAIL_DISK_STORAGE below. Renaming a resource breaks
		// compilation of the matching line.
		REGISTERED_EMAIL=context.getString(R.string.lbl_RegisteredEmaiil);
		
		DOWNLOAD_PAGE=context.getString(R.string.lbl_DownloadPage);
		PUBLISHER=context.getString(R.string.lbl_Publisher);
		RETAIL_PRICE=context.getString(R.string.lbl_RetailPrice);
		SUPPORT_EMAIL=context.getString(R.string.lbl_SupportEmail);

		PURCHASE_DATE=context.getString(R.string.lbl_PurchaseDate);
		ORDER_NO=context.getString(R.string.lbl_OrderNumber);
		ORDER_TOTAL=context.getString(R.string.lbl_OrderTotal);

		AVAIL_DISK_STORAGE=context.getString(R.string.lbl_AvailIDistStorage);
		RENEWAL_DATE=context.getString(R.string.lbl_RenewalDate);
		ACTIVATION_KEY=context.getString(R.string.lbl_ActivationKey);
		MEMBER_NAME=context.getString(R.string.lbl_MemberName);
		MEMBERSHIP_NO=context.getString(R.string.lbl_MembershipNo);
		MEMBERSHIP_NO_ADDITIONAL=context.getString(R.string.lbl_MembershipNoAdditional);
		MEMBERSHIP_SINCE=context.getString(R.string.lbl_MembershipSince);
		PHONE_CUST_SERVICE	=context.getString(R.string.lbl_PhoneCustService);
		PHONE_RESERVATIONS=context.getString(R.string.lbl_PhoneReservations);

		ISSUING_COUNTRY=context.getString(R.string.lbl_IssuingCountry);
		NATIONALITY=context.getString(R.string.lbl_Nationality);
		 ISSUING_AUTHORITY=context.getString(R.string.lbl_IssuingAuthority);
		 ISSUED_DATE=context.getString(R.string.lbl_IssuedDate);
		 ADM_CONSOLE_URL=context.getString(R.string.lbl_AdmConsoleUrl);
		 ADM_CONSOLE_USERNAME=context.getString(R.string.lbl_AdmConsoleUsername);
		 // This line reads lbl_AdminConsolePwd. A search for an Adm-prefixed id will not find the
		 // resource behind ADM_CONSOLE_PWD.
		 ADM_CONSOLE_PWD=context.getString(R.string.lbl_AdminConsolePwd);
		 SUPPORT_URL=context.getString(R.string.lbl_SupportUrl);
		 SUPPORT_PHONE=context.getString(R.string.lbl_SupportPhone);
		 NAME	=context.getString(R.string.lbl_Name);
		 
		 APPLE_ID=context.getString(R.string.lbl_AppleId);
		 SECURITY_QUESTION=context.getString(R.string.lbl_SecurityQuestion);		
		 SECURITY_ANSWER	=context.getString(R.string.lbl_SecurityAnswer);

		 
		// This line is reached only when every lookup above has succeeded.
		Utils.logMsg("END getting resources");
	}

	
}
