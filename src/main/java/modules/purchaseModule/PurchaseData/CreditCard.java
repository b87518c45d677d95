/*
 * A Serializable type with no fields or methods of its own.
 */
package modules.purchaseModule.PurchaseData;

import java.io.Serializable;

public class CreditCard implements Serializable {
}
