/*
 * Account data for one user, extending ResponseBody so that parsers can set it as the body of a
 * BaseResponse. Writes go through protected setters, which code in this package (UserBuilder and
 * the parsers) can call; other callers see only getters. Deferral is held as a pair: the
 * constructor and resetDeferral clear both accountDeferred and deferredUntil, and setDeferredUntil
 * sets both.
 */
package modules.userAccountManagerModule.UserData;

import core.communication.ResponseBody;

public class User extends ResponseBody {

    /**
     * 0 means no id has been set; UserBuilder.validate rejects a user whose id is 0.
     */
    private long id;
    private String name;
    /**
     * Meaningful only while accountDeferred is true; otherwise it is 0. UserLoginParser fills it
     * from LockoutUntilDateUtc through JsonDateConverter.parseDate.
     */
    private long deferredUntil;
    private boolean loggedIn;
    private boolean accountDeferred;
    /**
     * Kept as a plain field and returned as is by getPassword; validate requires it to be
     * non-null.
     */
    private String password;
    private boolean previouslyRegistered = false;
    private String email;
    private String patronStateId;
    private String firstName;
    private String lastName;
    private String addressLine1;
    private String addressLine2;
    private String addressLine3;
    private String addressLine4;

    /**
     * Starts undeferred; every other field keeps its Java default (null, 0 or false) until a
     * setter runs.
     */
    public User() {
        resetDeferral();
    }

    protected void resetDeferral() {
        accountDeferred = false;
        deferredUntil = 0;
    }

    protected void setId(long id) {
        this.id = id;
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected void setLoggedIn(boolean logged) {
        this.loggedIn = logged;
    }

    /**
     * Any value, even 0, marks the account deferred; only resetDeferral clears the flag again.
     */
    protected void setDeferredUntil(long deferredUntil) {
        this.accountDeferred = true;
        this.deferredUntil = deferredUntil;
    }

    protected void setPassword(String password) {
        this.password = password;
    }

    protected void setPreviouslyRegistered(boolean previouslyRegistered) {
        this.previouslyRegistered = previouslyRegistered;
    }

    protected void setEmail(String email) {
        this.email = email;
    }

    protected void setPatronStateId(String patronStateId) {
        this.patronStateId = patronStateId;
    }

    protected void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    protected void setLastName(String lastName) {
        this.lastName = lastName;
    }

    protected void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    protected void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    protected void setAddressLine3(String addressLine3) {
        this.addressLine3 = addressLine3;
    }

    protected void setAddressLine4(String addressLine4) {
        this.addressLine4 = addressLine4;
    }

    ////////////////////////////////////////////////////////////
    /*                        GETTERS                        */
    ////////////////////////////////////////////////////////////

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getDeferredUntil() {
        return deferredUntil;
    }

    /**
     * True from setDeferredUntil until the next resetDeferral. Test this flag rather than
     * deferredUntil != 0, because setDeferredUntil(0) gives deferred with a time of 0.
     */
    public boolean isAccountDeferred() {
        return accountDeferred;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String getPassword() {
        return password;
    }

    public boolean isPreviouslyRegistered() {
        return previouslyRegistered;
    }

    public String getEmail() {
        return email;
    }

    public String getPatronStateId() {
        return patronStateId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getAddressLine3() {
        return addressLine3;
    }

    public String getAddressLine4() {
        return addressLine4;
    }
}
