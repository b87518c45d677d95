/*
 * Copies the identity, email, state-id and four address fields of a User into public fields.
 */
package net.velberio.plugins.Vix;

import modules.userAccountManagerModule.UserData.User;

public class PlusUser {

    public long Id;
    public String Name;
    public String FirstName;
    public String LastName;
    public String Email;
    public String PatronStateId;
    public String AddressLine1;
    public String AddressLine2;
    public String AddressLine3;
    public String AddressLine4;

    /**
     * user must be non-null; each getter's result is stored as returned, including null values.
     */
    public PlusUser(User user) {
        this.Id = user.getId();
        this.Name = user.getName();
        this.FirstName = user.getFirstName();
        this.LastName = user.getLastName();
        this.Email = user.getEmail();
        this.PatronStateId = user.getPatronStateId();
        this.AddressLine1 = user.getAddressLine1();
        this.AddressLine2 = user.getAddressLine2();
        this.AddressLine3 = user.getAddressLine3();
        this.AddressLine4 = user.getAddressLine4();
    }
}
