/*
 * Holds one constant: the StringCodec-encoded form of the latest private key name.
 */
package modules.dataUpdateModule.PrivateKeysData;

import modules.util.StringCodec;

public class PrivateKeyDataKeys {
    public static class LatestPrivateKeyName {
        public final static String latestPrivateKeyKey = StringCodec.encode("latest_private_key");
    }
}
