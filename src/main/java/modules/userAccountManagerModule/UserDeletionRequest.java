/*
 * Deletes the logged-in user's account on the server and then removes the user's local data.
 * deleteUser checks the password locally, then replaces it with a hash of the lower-cased account
 * e-mail plus the password. It sends that hash with the user id to the delete endpoint. On
 * success, the receiver clears deferred session state, reports the deletion, and then clears the
 * stored user and the ticket database.
 */
package modules.userAccountManagerModule;

import android.content.Context;
import android.os.Bundle;

import core.AppPreferences;
import core.EndpointUrls;
import core.TicketDatabase;
import core.communication.AbstractRequestTask;
import core.communication.DownloadService;
import core.communication.DownloadUtils;
import core.util.MessageFactory;

import exceptions.IncorrectDeviceIDException;
import exceptions.IncorrectPasswordException;
import exceptions.InvalidParametersException;
import exceptions.NoUserLoggedException;
import exceptions.SDKNotInitializedException;
import exceptions.SerializableException;

import modules.util.StringCodec;
import modules.userAccountManagerModule.UserData.RequestBodies;
import modules.userAccountManagerModule.UserData.UserDeletionParser;

import garvovia.vixtechnology.com.vixmticketingsdk.R;

import org.json.JSONException;

import sdk.APIProvider;
import sdk.HandlerMessenger;

public class UserDeletionRequest extends AbstractRequestTask {

	private String password;
	private long userId;

	public UserDeletionRequest(int requestCode, Context context, HandlerMessenger callback)  {
		super(requestCode, context, callback );
	}

	public UserDeletionRequest setUserId(long userId){
		this.userId=userId;
		return this;
	}

	public UserDeletionRequest setPassword(String password){
		this.password=password;
		return this;
	}

	// On success the plain password is replaced by its hash with the lower-cased account e-mail
	private boolean validate(int operation) throws IncorrectPasswordException, NoUserLoggedException{
		this.operation=operation;
		// A missing or empty password returns false, which deleteUser sends as an
		// InvalidParametersException message; a missing user or a wrong password is thrown to the
		// caller instead.
		if(password==null || password.equalsIgnoreCase(""))
			return false;
		// The user id is checked before the password is verified, so an unset id gives
		// NoUserLoggedException even when the password is also wrong.
		if(userId==0)
			throw new NoUserLoggedException();
		else if(!APIProvider.verifyPassword(password))
			throw new IncorrectPasswordException();
		else
			this.password=StringCodec.encode(APIProvider.getUserAccount(null).getEmail().toLowerCase()+ password);
		return true;
	}

	public void deleteUser() throws IncorrectPasswordException, NoUserLoggedException{
		if(validate(0))
			attempt(0);
		else 
			callback.send(MessageFactory.exceptionMessage(requestCode,
					new InvalidParametersException()));
	}

	/**
	 * Sends the password field, which holds the hash only after validate has run, so attempt is
	 * expected to follow validate.
	 */
	private void requestDeletion(){
		try {
			new DownloadService().startWithData(context, RequestBodies.clientIdPasswordBody(userId, password),EndpointUrls.getDeleteAccountUrl(context),UserDeletionParser.class,createReceiver());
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
		this.operation=operation;
		switch (this.operation) {
		case 0:
			requestDeletion();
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
				callback.send(MessageFactory.errorMessage(requestCode, errorCode,errorMessage));
			}

			@Override
			public void onSuccess(Bundle result) {
				switch (operation) {
				case 0:
					UserSession.clearDeferred(getSession());
					onDeleted();
					break;

				default:
					break;
				}

			}

			@Override
			public void onException(SerializableException e) {
				callback.send(MessageFactory.serializableExceptionMessage(requestCode, e));
			}
		};
	}

	/**
	 * The ok message goes out before the local user and ticket data are cleared, so an
	 * SDKNotInitializedException during clearing reaches onError after the success message.
	 */
	private void onDeleted(){
		callback.send(MessageFactory.okMessage(requestCode, context, R.string.user_deleted));
		try {
			UserSession.clearUser(AppPreferences.getInstance(context),TicketDatabase.getInstance(context));
		} catch (SDKNotInitializedException e) {
			onError( e);
		}
	}
}
