/*
 * A fluent wrapper that changes a User supplied through withUser. withUser has to come first,
 * because the field starts null and every other method dereferences it. The profile methods (state
 * id, names, address lines) skip null or empty strings. Id, name, email, password and the flags
 * are set unconditionally. build returns that same instance, not a copy.
 */
package modules.userAccountManagerModule.UserData;

import exceptions.NoUserLoggedException;

public class UserBuilder {

	/**
	 * Shared with the caller, so every change here is visible through the object that was passed
	 * to withUser.
	 */
	private User user;

	public UserBuilder withId(long id) {
		user.setId(id);
		return this;
	}

	public UserBuilder withName(String name) {
		user.setName(name);
		return this;
	}

	public UserBuilder withLoggedIn(boolean loggedIn) {
		user.setLoggedIn(loggedIn);
		return this;
	}

	public UserBuilder withDeferredUntil(long deferredUntil) {
		user.setDeferredUntil(deferredUntil);
		return this;
	}

	public UserBuilder withPreviouslyRegistered(boolean previouslyRegistered) {
		user.setPreviouslyRegistered(previouslyRegistered);
		return this;
	}

	public UserBuilder withEmail(String email) {
		user.setEmail(email);
		return this;
	}

	/**
	 * A null or empty value keeps the previous one. For example, withPatronStateId("") leaves an
	 * existing state id in place, and the same holds for the names and address lines, so none of
	 * these methods can clear a field.
	 */
	public UserBuilder withPatronStateId(String stateId) {
		if (stateId != null && stateId.length() != 0) {
			user.setPatronStateId(stateId);
		}
		return this;
	}

	public UserBuilder withFirstName(String firstName) {
		if (firstName != null && firstName.length() != 0) {
			user.setFirstName(firstName);
		}
		return this;
	}

	public UserBuilder withLastName(String lastName) {
		if (lastName != null && lastName.length() != 0) {
			user.setLastName(lastName);
		}
		return this;
	}

	public UserBuilder withAddressLine1(String addressLine1) {
		if (addressLine1 != null && addressLine1.length() != 0) {
			user.setAddressLine1(addressLine1);
		}
		return this;
	}

	public UserBuilder withAddressLine2(String addressLine2) {
		if (addressLine2 != null && addressLine2.length() != 0) {
			user.setAddressLine2(addressLine2);
		}
		return this;
	}

	public UserBuilder withAddressLine3(String addressLine3) {
		if (addressLine3 != null && addressLine3.length() != 0) {
			user.setAddressLine3(addressLine3);
		}
		return this;
	}

	public UserBuilder withAddressLine4(String addressLine4) {
		if (addressLine4 != null && addressLine4.length() != 0) {
			user.setAddressLine4(addressLine4);
		}
		return this;
	}

	public UserBuilder resetDeferral() {
		user.resetDeferral();
		return this;
	}

	public UserBuilder withPassword(String password) {
		user.setPassword(password);
		return this;
	}
	
	public UserBuilder withUser(User user) {
		this.user = user;
		return this;
	}

	/**
	 * Throws NoUserLoggedException when email, name or password is null or the id is 0. Empty
	 * strings pass. A User built by UserRegistrationParser, which has only an id, would fail this
	 * check.
	 */
	public UserBuilder validate() throws NoUserLoggedException {
		if (user.getEmail() == null || user.getName() == null
				|| user.getId() == 0 || user.getPassword() == null) {
			throw new NoUserLoggedException();
		}
		return this;
	}

	/**
	 * No checks happen here; call validate first where a complete user is required.
	 */
	public User build() {
		return user;
	}

}
