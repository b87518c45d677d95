/*
 * Asks the server to start a password reset for an account, identified either by the logged-in
 * user id (operation 0) or by an e-mail address (operation 1). Both routes send a JSON body to the
 * same reset endpoint and share one receiver. On success, the receiver clears deferred session
 * state, records that a password change was requested together with the server time, and sends an
 * ok message.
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

import modules.serverTimeCorrectionModule.ServerTime;
import modules.userAccountManagerModule.UserData.RequestBodies;
import modules.userAccountManagerModule.UserData.UserDetailChangeAndForgotPassParser;

import garvovia.vixtechnology.com.vixmticketingsdk.R;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.HandlerMessenger;

public class PasswordResetRequest extends AbstractRequestTask {
	
	private long userId;
	private String email;

	public PasswordResetRequest(int requestCode, Context context, HandlerMessenger messenger) {
		super(requestCode, context, messenger);
	}

	public PasswordResetRequest setUserId(long userId){
		this.userId=userId;
		return this;
	}
	
	public PasswordResetRequest setEmail(String email){
		this.email=email;
		return this;
	}
	
	/**
	 * The operation argument is not read; a userId of 0 is rejected by throwing rather than by
	 * returning false.
	 */
	private boolean validateUserId(int operation) throws NoUserLoggedException{
		if(userId==0)
			throw new NoUserLoggedException();
		else
			return true;
	}
	
	/**
	 * Operation 1 needs a non-null, non-empty e-mail and any other operation passes; the address
	 * format is not checked.
	 */
	private boolean isValidInput(int operation){
		if(operation==1)
			return (email != null) && (!email.equalsIgnoreCase(""));
		
		return true;
	}
	
	public void resetPasswordByUserId() throws NoUserLoggedException{
		if(validateUserId(0))
			attempt(0);
		else 
			callback.send(MessageFactory.exceptionMessage(requestCode,
					new InvalidParametersException()));
	}
		
	public void resetPasswordByEmail(){
		if(isValidInput(1))
			attempt(1);
		else 
			callback.send(MessageFactory.exceptionMessage(requestCode,
					new InvalidParametersException()));
	}

	/**
	 * Shared sender for both operations; failures while resolving the URL or starting the service
	 * go to onError.
	 */
	private void sendRequest(JSONObject request){
		try {
			new DownloadService().startWithData(context, request, EndpointUrls.getResetPasswordUrl(context), UserDetailChangeAndForgotPassParser.class, createReceiver());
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
		switch (operation) {
		case 0:
			try {
				sendRequest(RequestBodies.clientIdBody(userId));
			} catch (JSONException e) {
				onError(e);
			}
			break;

		case 1:
			try {
				sendRequest(RequestBodies.emailBody(email));
			} catch (JSONException e) {
				onError(e);
			}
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
			public void onSuccess(Bundle result) {
				// If the session cannot be updated, the SDKNotInitializedException goes to the
				// task's onError, and the ok message is still sent afterwards.
				try {
					UserSession.clearDeferred(getSession());
					UserSession.setPasswordChangeRequested(AppPreferences.getInstance(getContext()),true, ServerTime.getServerTime(0));
				} catch (SDKNotInitializedException e) {
					PasswordResetRequest.this.onError(e);
				}
				callback.send(MessageFactory.okMessage(requestCode, getContext(), R.string.user_password_change_requested));
			}
			
			@Override
			public void onException(SerializableException e) {
				callback.send(MessageFactory.serializableExceptionMessage(requestCode, e));
				
			}
			
			@Override
			public void onError(int errorCode, String errorMessage) {
				callback.send(MessageFactory.errorMessage(requestCode, errorCode, errorMessage));
			}
		};
	}
	private Context getContext() {
		return context;
	}
}
