/*
 * Drives the SDK's account requests: registration, login, password change and a silent re-login
 * from a stored user. Callers fill fields through the chained setters and then call register,
 * login or changePassword. Each of these runs validate first and only then calls attempt with an
 * action code; applyUser skips validation and goes straight to action 3. attempt stores the code
 * in the inherited operation field and posts a JSON body through DownloadService. The receiver
 * from createReceiver reads that same field to route the reply, and each handler builds a User
 * from the response, saves it through UserSession.saveUser and reports through the callback
 * messenger.
 */
package modules.userAccountManagerModule;

import android.content.Context;
import android.os.Bundle;

import core.EndpointUrls;
import core.communication.AbstractRequestTask;
import core.communication.BaseResponse;
import core.communication.DownloadService;
import core.communication.DownloadUtils;

import core.util.InputValidator;
import core.util.MessageFactory;

import exceptions.AccountDeferredException;
import exceptions.IncorrectDeviceIDException;
import exceptions.InvalidParametersException;
import exceptions.PasswordChangedException;
import exceptions.SDKNotInitializedException;
import exceptions.SerializableException;

import modules.util.StringCodec;
import modules.userAccountManagerModule.UserData.RequestBodies;
import modules.userAccountManagerModule.UserData.User;
import modules.userAccountManagerModule.UserData.UserBuilder;
import modules.userAccountManagerModule.UserData.UserLoginParser;
import modules.userAccountManagerModule.UserData.UserRegistrationParser;

import garvovia.vixtechnology.com.vixmticketingsdk.R;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.APIProvider;
import sdk.HandlerMessenger;

// Action codes: 0 = register, 1 = login, 2 = change password, 3 = silent login with stored credentials
public class UserAccountRequest extends AbstractRequestTask {

	/**
	 * password and newPassword arrive as typed text. cachedPassword, and newPassword once validate
	 * has run, hold the StringCodec form of the lower-cased username joined with the password, and
	 * that form is what the request bodies and the stored User carry.
	 */
	private String username, email, password, cachedPassword, newPassword;
	private double latitude, longitude;


	public UserAccountRequest(int requestCode, Context context, HandlerMessenger callback) {
		super(requestCode, context, callback);
	}

	/**
	 * Reply handler for action 0: the saved user is marked logged in and registered and keeps
	 * cachedPassword, so a later applyUser can log in again without the typed password.
	 */
	private void onRegistered(Bundle bundle){
		BaseResponse response = (BaseResponse) bundle.getSerializable("response");
		User user = new UserBuilder()
				.withUser((User) response.getBody())
				.withEmail(username)
				.withName(email)
				.withPassword(cachedPassword)
				.withLoggedIn(true)
				.withPreviouslyRegistered(true)
				.build();

		try {
			UserSession.saveUser(context, user);
		} catch (SDKNotInitializedException e) {
			onError(e);
		} catch (AccountDeferredException e) {
			onError(e);
		}

		callback.send(MessageFactory.okMessage(requestCode, context, R.string.user_registered));
	}

	private void onLoggedIn(Bundle bundle){

		BaseResponse response = (BaseResponse) bundle.getSerializable("response");
		User user = new UserBuilder()
				.withUser((User) response.getBody())
				.withEmail(username)
				.withPassword(cachedPassword)
				.withLoggedIn(true)
				.withPreviouslyRegistered(true)
				.build();

		try {
			UserSession.saveUser(context, user);
		} catch (SDKNotInitializedException e) {
			onError(e);
		} catch (AccountDeferredException e) {
			onError(e);
		}

		callback.send(MessageFactory.okMessage(requestCode, context, R.string.user_was_logged));
	}

	/**
	 * Returns false when the username or password is empty, when action 0 has no email, or when
	 * action 2 has no new password. A new password equal to the current one is also rejected,
	 * before it is encoded. On the way, newPassword is replaced by its encoded form, and
	 * cachedPassword is set only when every check passes; for example, username "Alice" with
	 * password "pw" gives StringCodec.encode("alicepw").
	 */
	private boolean validate(int forAction){
		if (username == null || username.equalsIgnoreCase("") ||
			password == null || password.equalsIgnoreCase("")||
			(forAction == 0 && (email == null || email.equalsIgnoreCase(""))) ||
			(forAction == 2 && (newPassword == null || newPassword.equalsIgnoreCase("")))
		) {
			return false;
		}

		// This check runs for any action whenever a new password was set, not only for action 2.
		if (newPassword != null){
			if (newPassword.equals(password)){
				return false;
			}

			this.newPassword = StringCodec.encode(username.toLowerCase() + newPassword);
		}

		if (!InputValidator.isValidUsername(username)){
			return false;
		}

		if (forAction == 0 && !InputValidator.isValidEmail(email)){
			return false;
		}
		setCachedPassword(StringCodec.encode(username.toLowerCase() + password));
		return true;
	}

	private void onPasswordUnchanged(Bundle bundle){
		callback.send(MessageFactory.okMessage(requestCode, context, R.string.password_not_changed));
	}

	/**
	 * Reply handler for action 2; the stored user keeps the encoded newPassword, so later silent
	 * logins use it. An AccountDeferredException is sent as an exception message with the
	 * logged-in text, and the return stops the plain ok message from also going out.
	 */
	private void onLoggedInWithNewDevice(Bundle bundle){

		BaseResponse response = (BaseResponse) bundle.getSerializable("response");
		User user = new UserBuilder()
				.withUser((User) response.getBody())
				.withEmail(username)
				.withPassword(newPassword)
				.withLoggedIn(true)
				.withPreviouslyRegistered(true)
				.build();

		try {
			UserSession.saveUser(context, user);
		} catch (SDKNotInitializedException e) {
			onError(e);
		} catch (AccountDeferredException e) {
			callback.send(MessageFactory.contextExceptionMessage(requestCode, context, e, R.string.user_was_logged));
			return;
		}

		callback.send(MessageFactory.okMessage(requestCode, context, R.string.user_was_logged));
	}

	/**
	 * Posts the email, username, encoded password and coordinates to the registration URL;
	 * latitude and longitude stay 0.0 unless their setters were called. If building the body or
	 * the URL throws, onError reports it and no request is sent.
	 */
	private void registerUser(){
		JSONObject body;
		try {
			body = RequestBodies.userRegistrationBody(email,
					username, cachedPassword, latitude, longitude);

			new DownloadService().startWithData(context, body, EndpointUrls.getRegistrationClientsUrl(context),
					UserRegistrationParser.class, createReceiver());
		} catch (JSONException e) {
			onError(e);
		} catch (SDKNotInitializedException e) {
			onError(e);
		} catch (IncorrectDeviceIDException e) {
			onError(e);
		}

	}


	/**
	 * Sends both the current and the new encoded passwords to the login URL and parses the reply
	 * the same way as a plain login.
	 */
	private void loginWithNewDevice(){
		JSONObject body;
		try {
			body = RequestBodies.newDeviceLoginBody(username, cachedPassword, newPassword);
			new DownloadService().startWithData(context, body,
					EndpointUrls.getLoginUrl(context), UserLoginParser.class, createReceiver());
		} catch (JSONException e) {
			onError(e);
		} catch (SDKNotInitializedException e) {
			onError(e);
		} catch (IncorrectDeviceIDException e) {
			onError(e);
		}
	}

	/**
	 * Shared by actions 1 and 3, which send the same body; only the receiver tells them apart,
	 * through operation.
	 */
	private void loginWithCredentials() {
		JSONObject body;
		try {

			body = RequestBodies.emailPasswordBody(username, cachedPassword);
			new DownloadService()
					.startWithData(context, body,
							EndpointUrls.getLoginUrl(context), UserLoginParser.class, createReceiver());
		} catch (JSONException e) {
			onError(e);
		} catch (SDKNotInitializedException e) {
			onError(e);
		} catch (IncorrectDeviceIDException e) {
			onError(e);
		}

	}

	public UserAccountRequest setLatitude(double latitude) {
		this.latitude = latitude;
		return this;
	}

	public UserAccountRequest setEmail(String email) {
		this.email = email;
		return this;
	}

	@Override
	public void attempt(int operation) {
		// This must be set before the request starts, because the receiver reads it when the reply
		// arrives. A code outside 0 to 3 is stored, but nothing is sent.
		this.operation = operation;
		switch (operation) {
			case 0:
				registerUser();
				break;

			case 1:

			case 3:
				loginWithCredentials();
				break;

			case 2:
				loginWithNewDevice();
				break;

			default:
				break;
		}

	}

	/**
	 * Re-logs a stored user without validate: the User's password is taken as already encoded, and
	 * its email becomes the username.
	 */
	public void applyUser(User user){
		setCachedPassword(user.getPassword());
		setUsername(user.getEmail());
		attempt(3);
	}

	@Override
	public DownloadUtils.ResponseCallback createReceiver() {
		return new DownloadUtils.ResponseCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				// Error code 3 during a silent login (action 3) is reported as a password changed
				// elsewhere: the SDK logs out, and the caller gets a PasswordChangedException
				// instead of the raw error.
				if (operation == 3 && errorCode == 3){
					APIProvider.logOut(null);
					callback.send(MessageFactory.exceptionMessage(requestCode, new PasswordChangedException()));
				} else {
					UserAccountRequest.this.callback.send(MessageFactory.errorMessage(requestCode, errorCode, errorMessage));
				}
			}

			@Override
			public void onSuccess(Bundle data) {
				switch (operation) {
					case 0:
						onRegistered(data);
						break;
					case 1:
						onLoggedIn(data);
						break;
					case 2:
						onLoggedInWithNewDevice(data);
						break;
					// A successful silent login saves nothing and only reports that the password
					// is unchanged.
					case 3:
						onPasswordUnchanged(data);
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

	public UserAccountRequest setUsername(String username) {
		this.username = username;
		return this;
	}

	public UserAccountRequest setLongitude(double longitude) {
		this.longitude = longitude;
		return this;
	}

	public UserAccountRequest setPassword(String password) {
		this.password = password;
		return this;
	}

	public UserAccountRequest setNewPassword(String newPassword) {
		this.newPassword = newPassword;
		return this;
	}

	/**
	 * Invalid input produces an InvalidParametersException message and never reaches the network.
	 */
	public void register(){
		if (validate(0)){
			attempt(0);
		} else {
			callback.send(MessageFactory.exceptionMessage(requestCode, new InvalidParametersException()));
		}
	}

	public void login(){
		if (validate(1)){
			attempt(1);
		} else {
			callback.send(MessageFactory.exceptionMessage(requestCode, new InvalidParametersException()));
		}
	}

	public void setCachedPassword(String cachedPassword) {
		this.cachedPassword = cachedPassword;
	}

	public void changePassword(){
		if (validate(2)) {
			attempt(2);
		} else {
			callback.send(MessageFactory.exceptionMessage(requestCode, new InvalidParametersException()));
		}
	}
}
