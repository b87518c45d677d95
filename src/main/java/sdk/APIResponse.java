/*
 * Carries the outcome of one SDK request: which request it answers, a status, an optional message,
 * exception and error code, and a Bundle of result values. The constructor fills every field but
 * the error code through the setters. Callers then read fields back with the getters, or look up
 * string results by key through getStringValue. Integer constant groups name request IDs, server
 * error codes and task kinds, and string constants name Bundle keys.
 */
package sdk;

import android.os.Bundle;

import java.io.Serializable;

public class APIResponse implements Serializable
{
	/**
	 * Values for requestID that identify which call a response belongs to; setRequestID accepts
	 * any int without checking it against this list.
	 */
	public static final int REQUEST_INIT = 0;
	public static final int REQUEST_INIT_AND_UPDATE = 1;
	public static final int REQUEST_CLOSE = 2;
	public static final int REQUEST_UPDATE = 3;
	public static final int REQUEST_IS_LOGGED_IN = 4;
	public static final int REQUEST_LOG_OUT = 5;
	public static final int REQUEST_REGISTER_USER = 6;
	public static final int REQUEST_LOGIN_USER = 7;
	public static final int REQUEST_CHECK_PASSWORD_CHANGE = 8;
	public static final int REQUEST_LOGIN_USER_WITH_NEW_DEVICE = 9;
	public static final int REQUEST_DELETE_USER_ACCOUNT = 10;
	public static final int REQUEST_GET_USER_ACCOUNT = 11;
	public static final int REQUEST_CHANGE_USER_NAME = 12;
	public static final int REQUEST_CHANGE_EMAIL = 13;
	public static final int REQUEST_CHANGE_PASSWORD = 14;
	public static final int REQUEST_VERIFY_PASSWORD = 15;
	public static final int REQUEST_FORGOT_PASS_WHEN_LOGGED_OUT = 16;
	public static final int REQUEST_FORGOT_PASS_WHEN_LOGGED_IN = 17;
	public static final int REQUEST_GET_FLASH_PASS_FOR_TODAY = 18;
	public static final int REQUEST_DOWNLOAD_PURCHASED_TICKETS = 19;
	public static final int REQUEST_GET_STORED_PURCHASED_TICKETS = 20;
	public static final int REQUEST_GET_STORED_PURCHASED_TICKETS_WITH_STATE = 21;
	public static final int REQUEST_GET_TICKET_WITH_ID = 22;
	public static final int REQUEST_ACTIVATE_TICKET_ID = 23;
	public static final int REQUEST_UPLOAD_ACTIVATED_TICKETS = 24;
	public static final int REQUEST_DELETE_ALL_EXPIRED_TICKETS = 25;
	public static final int REQUEST_UPDATE_TICKET_STATES = 26;
	public static final int REQUEST_GET_PURCHASE_URL = 28;
	public static final int REQUEST_GET_TICKET_TOKEN = 29;
	public static final int REQUEST_SET_FISCAL_INFORMATION = 30;
	public static final int REQUEST_GET_FISCAL_INFORMATION = 31;
	public static final int REQUEST_GET_SERVER_TIME = 32;
	public static final int REQUEST_UPDATE_CORRECTION_FACTOR = 33;
	public static final int REQUEST_GET_CATEGORIES = 34;
	public static final int REQUEST_GET_CATEGORY_WITH_ID = 35;
	public static final int REQUEST_GET_CONCESSIONS = 36;
	public static final int REQUEST_GET_CONCESSION_WITH_ID = 37;
	public static final int REQUEST_GET_ROUTES = 38;
	public static final int REQUEST_GET_ROUTE_WITH_ID = 39;
	public static final int REQUEST_GET_ZONES = 40;
	public static final int REQUEST_GET_ZONE_WITH_ID = 41;
	public static final int REQUEST_GET_SIGNED_TICKET_DATA = 42;
	public static final int REQUEST_GET_SIGNED_TICKET_DATA_FOR_SINGLE_RIDE = 43;
	public static final int REQUEST_GET_AVAILABLE_TICKETS = 44;
	public static final int REQUEST_GET_USERS_CREDIT_CARDS = 45;
	public static final int REQUEST_HAS_CARDS = 46;
	public static final int REQUEST_DOWNLOAD_REGISTERED_CARDS = 47;
	public static final int REQUEST_GET_PURCHASE_AND_CARD_REGISTRATION_URL = 48;
	public static final int REQUEST_PURCHASE_TICKET = 49;
	public static final int REQUEST_DELETE_CREDIT_CARD_WITH_ID = 50;
	public static final int REQUEST_GET_CARD_REGISTRATION_URL = 51;
	public static final int REQUEST_UPDATE_STYLE_SHEETS = 52;
	public static final int REQUEST_GET_STYLE_SHEET_FOR_GROUP = 53;
	public static final int REQUEST_UPDATE_TICKET_STYLE_SHEETS = 54;
	
	/**
	 * Set by the constructor and replaceable through setRequestID; getRequestID returns it
	 * unchanged.
	 */
	private int requestID;
	
	/**
	 * Values for errorCode. The numbers are not sequential, so compare them only for equality,
	 * never by range or order.
	 */
	public static final int ERROR_CODE_INVALID_COMMUNICATION_KEY = 1;
	public static final int ERROR_CODE_TENANT_SUSPENDED = 2;
	public static final int ERROR_CODE_LOGIN_FAILED_DUE_WRONG_EMAIL_OR_PASSWORD = 3;
	public static final int ERROR_CODE_NOT_EXISTING_CLIENT = 5;
	public static final int ERROR_CODE_WRONG_EMAIL_OR_PASSWORD = 6;
	public static final int ERROR_CODE_FAILED_TO_SEND_EMAIL = 7;
	public static final int ERROR_CODE_ACCOUNT_DELETED = 10;
	public static final int ERROR_CODE_CLIENT_SUSPENDED = 11;
	public static final int ERROR_CODE_DEVICE_ALREADY_REGISTERED = 115;
	public static final int ERROR_CODE_DEVICE_SUSPENDED = 12;
	public static final int ERROR_CODE_TOPOLOGY_DISABLED = 9;
	public static final int ERROR_CODE_INVALID_PARAMETER_FORMAT = 101;
	public static final int ERROR_CODE_NUMBER_OUT_OF_RANGE = 102;
	public static final int ERROR_CODE_EMAIL_IS_ALREADY_REGISTERED = 103;
	public static final int ERROR_CODE_NO_ACTUAL_TOPOLOGY_VERSION = 104;
	public static final int ERROR_CODE_PRICE_DOES_NOT_EXIST_WRONG_TICKET = 105;
	public static final int ERROR_CODE_TICKET_PURCHASE_FAILED = 105;
	public static final int ERROR_CODE_INVALID_TICKET_TYPE = 108;
	public static final int ERROR_CODE_NOT_EXISTING_CLIENT_PAYMENT = 107;
	public static final int ERROR_CODE_NOT_EXISTING_CONCESSION = 109;
	public static final int ERROR_CODE_RECEIVED_TOPOLOGY_VERSION_IS_NOT_ACTUAL = 110;
	public static final int ERROR_CODE_NOT_EXISTING_RSA_KEYS = 111;
	public static final int ERROR_CODE_NOT_EXISTING_CURRENCY = 112;
	public static final int ERROR_CODE_NOT_EXISTING_PURCHASED_TICKET = 113;
	public static final int ERROR_CODE_WRONG_PASSWORD = 114;
	public static final int ERROR_CODE_WRONG_DEVICE_NUMBER_FOR_CLIENT = 116;
	public static final int ERROR_CODE_NEW_PASSWORD_HAS_WRONG_FORMAT = 117;
	public static final int ERROR_CODE_INVALID_TOKEN = 118;
	public static final int ERROR_CODE_NOT_EXISTING_TOPOLOGY = 126;
	public static final int ERROR_CODE_NOT_EXISTING_DEVICE = 127;
	public static final int ERROR_CODE_NOT_EXISTING_CATEGORY = 138;
	public static final int ERROR_CODE_NOT_EXISTING_RESELLER = 164;
	public static final int ERROR_CODE_NOT_EXISTING_TOPOLOGY_VERSION = 139;
	public static final int ERROR_CODE_NEW_PASSWORD_SAME_AS_OLD_PASSWORD = 162;
	public static final int ERROR_CODE_NEW_DEVICE_NUMBER_SAME_AS_OLD = 163;
	public static final int ERROR_CODE_INVALID_TENANT_ID_OR_TENANT_IS_SUSPENDED = 121;
	public static final int ERROR_CODE_INVALID_RESELLER_IDENTIFIER = 151;
	public static final int ERROR_CODE_THE_TIMESTAMP_IS_INVALID_OR_TOO_OLD = 154;
	public static final int ERROR_CODE_DUPLICATE_SESSION_IDENTIFIER = 155;
	public static final int ERROR_CODE_INVALID_SESSION_IDENTIFIER = 156;
	public static final int ERROR_CODE_INVALID_DATA_RECORD_IDENTIFIER = 157;
	public static final int ERROR_CODE_THE_GUID_FORMAT_IS_INVALID = 158;
	public static final int ERROR_CODE_THE_RESELLERS_CREDIT_LIMIT_REACHED = 159;
	public static final int ERROR_CODE_PURCHASE_TOKEN_WAS_ALREADY_REQUESTED = 160;
	
	/**
	 * Keys for entries in the response Bundle. getStringValue reads string entries by key; other
	 * entry types have to be read from getBundle directly.
	 */
	public static final String KEY_BUNDLE = "BundleResponse";
	public static final String PURCHASE_URL = "purchaseURL";
	public static final String TICKET_TOKEN_STRING = "ticketToken";
	public static final String TICKET_PRICE_INT = "purchasedTicketPrice";
	public static final String PURCHASED_TICKET_ID = "purchasedTicketID";
	public static final String ORDERED_TICKET = "orderedTicket";
	public static final String SERVER_TIME_LONG = "serverTime";
		
	/**
	 * A response holds one of these states. The class attaches no behavior to them and keeps
	 * whatever the constructor or setStatus passes, null included.
	 */
	public enum Status {ok, error, exception, running};	
	private Status status;	
	/**
	 * Not set by the constructor, so it stays 0 until setErrorCode is called; 0 matches none of
	 * the ERROR_CODE values above.
	 */
	private int errorCode;
	/**
	 * May be null, but getStringValue needs it to be set.
	 */
	private Bundle bundle;
	private String message;
	/**
	 * Stored independently of status: the constructor keeps it as given, so status and exception
	 * are not checked against each other.
	 */
	private Exception exception;
	
	public static final int TASK_FINISHED = 0;
	public static final int TASK_INFO = 1;
	
	/**
	 * Assigns every field except errorCode through the setters, so any check added to a setter
	 * also applies at construction. Arguments are stored as passed, nulls included. For example,
	 * new APIResponse(REQUEST_GET_SERVER_TIME, Status.ok, null, bundle, null) gives requestID 32,
	 * status ok and errorCode 0.
	 */
	public APIResponse(int requestID, Status status, String message, Bundle bundle, Exception exception)
	{
		setStatus(status);
		setMessage(message);
		setException(exception);
		setBundle(bundle);
		setRequestID(requestID);
	}

	/**
	 * Returns the same Bundle instance that was set, not a copy, so changes made through it show
	 * in later getStringValue calls.
	 */
	public Bundle getBundle()
	{
		return bundle;
	}

	/**
	 * Returns 0 unless setErrorCode was called.
	 */
	public int getErrorCode()
	{
		return errorCode;
	}
	
	public Exception getException()
	{
		return exception;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public int getRequestID()
	{
		return requestID;
	}
	
	public Status getStatus()
	{
		return status;
	}
	
	/**
	 * Looks up key in the stored Bundle and returns its String, or null when the key is absent or
	 * maps to another type. Throws NullPointerException if the bundle is null, so it only works on
	 * a response built or updated with a bundle.
	 */
	public String getStringValue(String key)
	{
		return getBundle().getString(key);
	}

	public void setBundle(Bundle bundle)
	{
		this.bundle = bundle;
	}

	/**
	 * The only way to set errorCode. Pass one of the ERROR_CODE constants, since nothing validates
	 * the value.
	 */
	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public void setException(Exception exception)
	{
		this.exception = exception;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setRequestID(int requestID)
	{
		this.requestID = requestID;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}
}
