/*
 * Purchase-flow error whose message is the given text followed by a fixed suffix naming the
 * library development team.
 */
package modules.AtacPurchaseModule.AttackPurchaseDataManagers;

import exceptions.SerializableException;

public class PurchaseProcessException  extends SerializableException {

    public PurchaseProcessException(String msg) {
        super(msg + ", contact library development team.");
    }
}
