/*
 * Reports the device's NFC state as one of four enum values by asking the system NFC service for
 * its default adapter. Callers construct it with a Context and call getNfcStatus, which queries
 * the service fresh on every call and keeps no cached state.
 */
package net.velberio.plugins.Vix;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;

/**
 * NFC Detector
 *
 */
public class NFCDetector {

    /**
     * NFC Status enum.
     *
     */
    public enum NFC_STATUS {
        NOT_INSTALLED,
        NOT_SUPPORTED,
        INACTIVE,
        ACTIVE
    }

    /**
     * Context
     */
    private Context mContext = null;


    public NFCDetector(Context context) {
        this.mContext = context;
    }


    /**
     * Gets the status of the NFC.
     */
    public NFC_STATUS getNfcStatus() {
        // NOT_INSTALLED remains the answer when no adapter exists. Below API 19 an existing
        // adapter yields NOT_SUPPORTED without checking isEnabled. Otherwise ACTIVE or INACTIVE
        // follows isEnabled.
        NFC_STATUS mNfcStatus = NFC_STATUS.NOT_INSTALLED;

        NfcManager nfcManager = (NfcManager) mContext.getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
        if (nfcAdapter != null) {
            if (Build.VERSION.SDK_INT >= 19)
                if (nfcAdapter.isEnabled())
                    mNfcStatus = NFC_STATUS.ACTIVE;
                else
                    mNfcStatus = NFC_STATUS.INACTIVE;
            else
                mNfcStatus = NFC_STATUS.NOT_SUPPORTED;
        }

        return mNfcStatus;
    }

}
