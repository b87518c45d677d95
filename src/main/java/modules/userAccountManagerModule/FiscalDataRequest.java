/*
 * Uploads the logged-in user's personal and fiscal fields to the server, or asks the server for
 * them, using a request object filled through chained setters. Callers set the fields, then call
 * submitFiscalData or fetchFiscalData, which validate and then call attempt. attempt records the
 * operation and starts a DownloadService call with a parser class and the receiver from
 * createReceiver. The receiver reads the recorded operation when the response arrives: an upload
 * writes the fields into the locally saved user, while a fetch only reports success. Failures
 * reach the HandlerMessenger as error or exception messages tagged with requestCode.
 */
package modules.userAccountManagerModule;

import android.content.Context;
import android.os.Bundle;

import core.AppPreferences;
import core.EndpointUrls;
import core.communication.AbstractRequestTask;
import core.communication.DownloadService;
import core.communication.DownloadUtils;
import core.util.MessageFactory;

import exceptions.IncorrectDeviceIDException;
import exceptions.InvalidParametersException;
import exceptions.NoUserLoggedException;
import exceptions.SDKNotInitializedException;
import exceptions.SerializableException;

import modules.userAccountManagerModule.UserData.DownloadFiscalDataParser;
import modules.userAccountManagerModule.UserData.RequestBodies;
import modules.userAccountManagerModule.UserData.UploadFiscalDataParser;
import modules.userAccountManagerModule.UserData.User;
import modules.userAccountManagerModule.UserData.UserBuilder;

import garvovia.vixtechnology.com.vixmticketingsdk.R;

import org.json.JSONException;

import sdk.HandlerMessenger;

/**
 * Uploads (operation 0) or fetches (operation 1) the user's personal and fiscal data. The
 * logged-in user's id and stored password are required for both.
 */
public class FiscalDataRequest extends AbstractRequestTask {

	/**
	 * Both operations need these; a userId of 0 is treated as no logged-in user.
	 */
	private long userId;
	private String password;

	/**
	 * Upload fields; any left null go into the request body as null, and only name, fiscalCode,
	 * address and zipCode count towards the upload check in validate.
	 */
	private String name;
	private String fiscalCode;
	private String address;
	private String zipCode;
	private String city;
	private String province;
	private String country;

	public FiscalDataRequest(int requestCode, Context context, HandlerMessenger callback) {
		super(requestCode, context, callback);
	}

	public FiscalDataRequest setUserId(long userId) {
		this.userId = userId;
		return this;
	}

	public FiscalDataRequest setPassword(String password) {
		this.password = password;
		return this;
	}

	public FiscalDataRequest setName(String name) {
		this.name = name;
		return this;
	}

	public FiscalDataRequest setFiscalCode(String fiscalCode) {
		this.fiscalCode = fiscalCode;
		return this;
	}

	public FiscalDataRequest setAddress(String address) {
		this.address = address;
		return this;
	}

	public FiscalDataRequest setZipCode(String zipCode) {
		this.zipCode = zipCode;
		return this;
	}

	public FiscalDataRequest setCity(String city) {
		this.city = city;
		return this;
	}

	public FiscalDataRequest setProvince(String province) {
		this.province = province;
		return this;
	}

	public FiscalDataRequest setCountry(String country) {
		this.country = country;
		return this;
	}

	/**
	 * For an upload, at least one of name, fiscalCode, address or zipCode must be set, and a
	 * password must be present; otherwise InvalidParametersException is thrown. Then userId 0
	 * or a missing password throws NoUserLoggedException. A missing password therefore gives
	 * InvalidParametersException for an upload and NoUserLoggedException for a fetch.
	 */
	private boolean validate(int operation) throws InvalidParametersException, NoUserLoggedException {
		if (operation == 0
				&& ((name == null && fiscalCode == null
				&& address == null && zipCode == null)
				|| password == null))
			throw new InvalidParametersException();

		if (userId == 0 || password == null)
			throw new NoUserLoggedException();

		if (password == null)
			throw new InvalidParametersException();

		return true;
	}

	/**
	 * A failed check reaches the caller as a thrown exception rather than through the callback.
	 */
	public void submitFiscalData() throws InvalidParametersException, NoUserLoggedException {
		if (validate(0))
			attempt(0);
		else
			callback.send(MessageFactory.exceptionMessage(requestCode, new InvalidParametersException()));

	}

	public void fetchFiscalData() throws InvalidParametersException, NoUserLoggedException {
		if (validate(1))
			attempt(1);
		else
			callback.send(MessageFactory.exceptionMessage(requestCode, new InvalidParametersException()));

	}

	/**
	 * Builds the profile-update body from every field. A JSONException, SDKNotInitializedException
	 * or IncorrectDeviceIDException raised while building the body, resolving the URL or starting
	 * the service is passed to onError.
	 */
	private void requestUpload() {
		try {
			new DownloadService().startWithData(context, RequestBodies.profileUpdateBody(userId, password, fiscalCode, address, name, zipCode, city, province, country), EndpointUrls.getFillPersonalDataUrl(context), UploadFiscalDataParser.class, createReceiver());
		} catch (JSONException e) {
			onError(e);
		} catch (SDKNotInitializedException e) {
			onError(e);
		} catch (IncorrectDeviceIDException e) {
			onError(e);
		}
	}

	private void requestDownload() {
		try {
			// A fetch sends only the user id and the password.
			new DownloadService().startWithData(context, RequestBodies.personalDataBody(userId, password), EndpointUrls.getPersonalDataUrl(context), DownloadFiscalDataParser.class, createReceiver());
		} catch (JSONException e) {
			onError(e);
		} catch (SDKNotInitializedException e) {
			onError(e);
		} catch (IncorrectDeviceIDException e) {
			onError(e);
		}
	}

	@Override
	public void attempt(int operation) {
		// Stored so that onSuccess, which runs later, knows which operation completed; any value
		// other than 0 or 1 starts nothing.
		this.operation = operation;
		switch (this.operation) {
		case 0:
			requestUpload();
			break;

		case 1:
			requestDownload();
			break;

		default:
			break;
		}
	}

	@Override
	public DownloadUtils.ResponseCallback createReceiver() {
		return new DownloadUtils.ResponseCallback() {

			@Override
			public void onStart() {
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				callback.send(MessageFactory.errorMessage(requestCode, errorCode, errorMessage));
			}

			@Override
			public void onSuccess(Bundle result) {
				// Branches on the operation recorded by attempt: 0 merges the uploaded fields into
				// the stored user, 1 only reports success, and any other value sends nothing back.
				switch (operation) {
				case 0:
					saveLocally();
					break;

				case 1:
					notifyInfoAdded();
					break;

				default:
					break;
				}

			}

			@Override
			public void onException(SerializableException e) {
				callback.send(MessageFactory.serializableExceptionMessage(
						requestCode, e));
			}
		};
	}

	/**
	 * Starts from the stored user, so fields this request does not cover keep their values, then
	 * overlays this request's fields and saves the result before reporting success. If no user is
	 * stored, the NoUserLoggedException goes to onError and no success message is sent.
	 */
	private void saveLocally() {
		try {
			if (false) throw (SDKNotInitializedException) null; // thrown without a throws clause
			UserBuilder b = new UserBuilder().withUser(getCurrentUser())
					.withPatronStateId(name).withFirstName(fiscalCode)
					.withLastName(address).withAddressLine1(zipCode)
					.withAddressLine2(city).withAddressLine3(province)
					.withAddressLine4(country);
			UserSession.savePatronInfo(AppPreferences.getInstance(context), b.build());
			callback.send(MessageFactory.okMessage(requestCode, context, R.string.new_info_added));
		} catch (SDKNotInitializedException e) {
			onError(e);
		} catch (NoUserLoggedException e) {
			onError(e);
		}

	}

	private User getCurrentUser() throws NoUserLoggedException {
		return UserSession.getUser(AppPreferences.getInstance(context));
	}

	/**
	 * A fetch reports the same message as a save; the Bundle produced by the parser is not read
	 * here.
	 */
	private void notifyInfoAdded() {
		callback.send(MessageFactory.okMessage(requestCode, context, R.string.new_info_added));
	}

}
