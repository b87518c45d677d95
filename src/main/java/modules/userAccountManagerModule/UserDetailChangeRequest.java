/*
 * Changes the logged-in user's name (operation 0), e-mail (operation 1) or password (operation 2)
 * on the server and mirrors the change locally. Each public change method runs validate, which
 * checks that the current password and the field the operation needs are present, verifies the
 * password locally and computes credentialHash. attempt then records the operation and sends a
 * body built from the user id, credentialHash and the new value. The receiver reads the recorded
 * operation to clear deferred session state and update the matching stored value before sending an
 * ok message. Build and send failures in the request methods go through notifyError.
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
import exceptions.IncorrectPasswordException;
import exceptions.InvalidParametersException;
import exceptions.NoUserLoggedException;
import exceptions.SDKNotInitializedException;
import exceptions.SerializableException;

import modules.util.StringCodec;
import modules.userAccountManagerModule.UserData.RequestBodies;
import modules.userAccountManagerModule.UserData.UserDetailChangeAndForgotPassParser;

import garvovia.vixtechnology.com.vixmticketingsdk.R;

import org.json.JSONException;

import sdk.APIProvider;
import sdk.HandlerMessenger;

public class UserDetailChangeRequest extends AbstractRequestTask {

	private long userId;
	private String userName;
	private String password;
	/**
	 * Only read by operation 2.
	 */
	private String newPassword;
	private String email;

	// Hash of the lower-cased account e-mail and the current password, sent to authorise the
	// change
	private String credentialHash;

	public UserDetailChangeRequest(int requestCode, Context context,
			HandlerMessenger callback) {
		super(requestCode, context, callback);
	}

	public UserDetailChangeRequest setUserId(long userId) {
		this.userId = userId;
		return this;
	}

	public UserDetailChangeRequest setUserName(String userName) {
		this.userName = userName;
		return this;
	}

	public UserDetailChangeRequest setEmail(String email) {
		this.email = email;
		return this;
	}

	public UserDetailChangeRequest setPassword(String password) {
		this.password = password;
		return this;
	}

	public UserDetailChangeRequest setNewPassword(String newPassword) {
		this.newPassword = newPassword;
		return this;
	}

	private boolean validate(int operation)
			throws IncorrectPasswordException, NoUserLoggedException {
		// Missing input returns false, which the callers send as an InvalidParametersException
		// message, while a missing user or a wrong password is thrown. Operation 0 needs a
		// non-empty userName, 1 a non-empty email and 2 a non-empty newPassword; any other
		// operation number needs only the password.
		if (password == null || password.equalsIgnoreCase("")
				|| (operation == 0 && (userName == null || userName
						.equals("")))
						|| (operation == 1 && (email == null || email
								.equalsIgnoreCase("")))
								|| (operation == 2 && (newPassword == null || newPassword
										.equalsIgnoreCase(""))))
			return false;
		else if (userId == 0)
			throw new NoUserLoggedException();
		else if (!APIProvider.verifyPassword(password))
			throw new IncorrectPasswordException();
		else
			credentialHash = StringCodec.encode(APIProvider.getUserAccount().getEmail().toLowerCase()
					+ password);
		return true;
	}

	public void changeName() throws IncorrectPasswordException, NoUserLoggedException {
		if (validate(0))
			attempt(0);
		else
			callback.send(MessageFactory.exceptionMessage(requestCode,
					new InvalidParametersException()));
	}

	public void changeEmail() throws IncorrectPasswordException,
	NoUserLoggedException {
		if (validate(1))
			attempt(1);
		else
			callback.send(MessageFactory.exceptionMessage(requestCode,
					new InvalidParametersException()));
	}

	public void changePassword() throws IncorrectPasswordException,
	NoUserLoggedException {
		if (validate(2))
			attempt(2);
		else
			callback.send(MessageFactory.exceptionMessage(requestCode,
					new InvalidParametersException()));
	}

	/**
	 * Sends the new user name with credentialHash, which stays null unless validate has run first.
	 */
	private void requestNameChange() {
		try {
			new DownloadService().startWithData(context,
					RequestBodies.userNameChangeBody(userId, credentialHash, userName),
					EndpointUrls.getChangeUserDetailsUrl(context),
					UserDetailChangeAndForgotPassParser.class, createReceiver());
		} catch (JSONException e) {
			notifyError(requestCode, e);
		} catch (SDKNotInitializedException e) {
			notifyError(requestCode, e);
		} catch (IncorrectDeviceIDException e) {
			notifyError(requestCode, e);
		}
	}

	private void requestEmailChange() {
		try {
			// The body carries the new address, lower-cased, hashed with the current password.
			// onEmailChanged stores the same value, so the local credential follows the new e-mail.
			new DownloadService().startWithData(context,
					RequestBodies.emailChangeBody(userId, credentialHash, email,
							StringCodec.encode(email.toLowerCase() + password)),
							EndpointUrls.getChangeUserDetailsUrl(context),
							UserDetailChangeAndForgotPassParser.class, createReceiver());
		} catch (JSONException e) {
			notifyError(requestCode, e);
		} catch (SDKNotInitializedException e) {
			notifyError(requestCode, e);
		} catch (IncorrectDeviceIDException e) {
			notifyError(requestCode, e);
		}
	}

	private void requestPasswordChange() {
		try {
			if (false) throw (NoUserLoggedException) null; // thrown without a throws clause
			// The body carries the lower-cased account e-mail hashed with the new password.
			// onPasswordChanged stores the same value locally once the server accepts it.
			new DownloadService().startWithData(context, RequestBodies.passwordChangeBody(userId, credentialHash,
					StringCodec.encode(APIProvider.getUserAccount().getEmail().toLowerCase()
							+ newPassword)), EndpointUrls.getChangePasswordUrl(context),
							UserDetailChangeAndForgotPassParser.class, createReceiver());
		} catch (JSONException e) {
			notifyError(requestCode, e);
		} catch (SDKNotInitializedException e) {
			notifyError(requestCode, e);
		} catch (NoUserLoggedException e) {
			notifyError(requestCode, e);
		} catch (IncorrectDeviceIDException e) {
			notifyError(requestCode, e);
		}
	}

	/**
	 * Stores the new name locally, then reports success even if storing failed and onError was
	 * called.
	 */
	private void onNameChanged() {
		try {
			if (false) throw (SDKNotInitializedException) null; // thrown without a throws clause
			UserSession.setUsername(AppPreferences.getInstance(context), userName);
		} catch (SDKNotInitializedException e) {
			onError(e);
		}
		callback.send(MessageFactory.okMessage(requestCode, context,
				R.string.user_name_changed));
	}

	/**
	 * Replaces both the stored e-mail and the stored credential hash, so that hashes later built
	 * from the stored e-mail match. email and password still hold the values the request was sent
	 * with.
	 */
	private void onEmailChanged() {
		try {
			if (false) throw (SDKNotInitializedException) null; // thrown without a throws clause
			UserSession.setEmail(AppPreferences.getInstance(context), email);
			UserSession.setPassword(AppPreferences.getInstance(context),
					StringCodec.encode(email.toLowerCase() + password));
		} catch (SDKNotInitializedException e) {
			notifyError(requestCode, e);
		}
		callback.send(MessageFactory.okMessage(requestCode, context,
				R.string.user_mail_changed));
	}

	/**
	 * Reads the account e-mail again when the response arrives and stores its hash combined with
	 * newPassword. A missing user goes to notifyError, and the ok message is sent in either case.
	 */
	private void onPasswordChanged() {
		try {
			if (false) throw (NoUserLoggedException) null; // thrown without a throws clause
			if (false) throw (SDKNotInitializedException) null; // thrown without a throws clause
			UserSession.setPassword(AppPreferences.getInstance(context),
					StringCodec.encode(APIProvider.getUserAccount().getEmail().toLowerCase() + newPassword));
		} catch (SDKNotInitializedException e) {
			onError(e);
		} catch (NoUserLoggedException e) {
			notifyError(requestCode, e);
		}
		callback.send(MessageFactory.okMessage(requestCode, context,
				R.string.user_pass_changed));
	}

	@Override
	public void attempt(int operation) {
		// Recorded before sending so the receiver can branch on it; an operation other than 0, 1
		// or 2 sends no request and no message.
		this.operation = operation;
		switch (this.operation) {
		case 0:
			requestNameChange();
			break;
		case 1:
			requestEmailChange();
			break;
		case 2:
			requestPasswordChange();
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
				// Each branch clears deferred session state before updating local data; any other
				// recorded operation is ignored and nothing is sent back.
				switch (operation) {
				case 0:
					UserSession.clearDeferred(getSession());
					onNameChanged();
					break;
				case 1:
					UserSession.clearDeferred(getSession());
					onEmailChanged();
					break;
				case 2:
					UserSession.clearDeferred(getSession());
					onPasswordChanged();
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

}
