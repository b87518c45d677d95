package internal;

import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modules.ticketManagerModule.TicketData.PurchasedTicket;

import net.velberio.mobilityventis.R;

import sdk.APIProvider;

/**
 * Answers the APDU commands that HceWorker passes on: SELECT of the app's AID and READ RECORD of
 * the signed data (QR payload) of the active ticket, split into records.
 */
public class HceApduHandler {

    private static final String TAG = "HceApduHandler";

    private static final byte[] SW_OK = { (byte) 0x90, 0x00 };
    private static final byte[] SW_FILE_NOT_FOUND = { 0x6a, (byte) 0x82 };
    private static final byte[] SW_RECORD_NOT_FOUND = { 0x6a, (byte) 0x83 };

    // bytes of signed data in one record: a record and its status word fit a short APDU response
    private static final int RECORD_SIZE = 250;

    private static HceApduHandler instance;

    private Context mContext;
    private byte[] aid;
    // records of the signed data read at the last SELECT, so that every READ RECORD reads the
    // same signature
    private List<byte[]> records = new ArrayList<>();

    private HceApduHandler(Context context) {
        mContext = context;
    }

    public static HceApduHandler getInstance(Context context) {
        if (instance == null) {
            instance = new HceApduHandler(context.getApplicationContext());
        }
        return instance;
    }

    public void init() {
        String hexAid = mContext.getString(R.string.hce_aid);
        aid = new byte[hexAid.length() / 2];
        for (int i = 0; i < aid.length; i++) {
            aid[i] = (byte) Integer.parseInt(hexAid.substring(2 * i, 2 * i + 2), 16);
        }
    }

    /**
     * SELECT by name: CLA A4 04 P2 Lc AID [Le]. 9000 for the app's AID, 6A82 for any other.
     */
    public byte[] selectApplication(byte[] command) {
        int length = command.length > 4 ? command[4] & 0xff : 0;
        if (command.length < 5 + length || !Arrays.equals(Arrays.copyOfRange(command, 5, 5 + length), aid)) {
            records = new ArrayList<>();
            return SW_FILE_NOT_FOUND;
        }
        records = readSignedTicketData();
        return SW_OK;
    }

    /**
     * READ RECORD: CLA B2 P1 P2 Le, P1 the record number from 1. The record + 9000, or 6A83 when
     * there is no such record.
     */
    public byte[] readRecord(byte[] command) {
        int number = command[2] & 0xff;
        if (number < 1 || number > records.size()) {
            return SW_RECORD_NOT_FOUND;
        }
        byte[] record = records.get(number - 1);
        byte[] response = Arrays.copyOf(record, record.length + SW_OK.length);
        System.arraycopy(SW_OK, 0, response, record.length, SW_OK.length);
        return response;
    }

    // signed data of the first active ticket that the SDK holds, in records; none when there is
    // no such ticket or it can not be signed
    private List<byte[]> readSignedTicketData() {
        List<byte[]> result = new ArrayList<>();
        try {
            List<PurchasedTicket> tickets = APIProvider.getStoredPurchasedTicketsWithState(PurchasedTicket.TicketStateEnum.ACTIVE);
            if (tickets.isEmpty()) {
                return result;
            }
            byte[] data = tickets.get(0).getSignedTicketData().getBytes(StandardCharsets.US_ASCII);
            for (int i = 0; i < data.length; i += RECORD_SIZE) {
                result.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + RECORD_SIZE)));
            }
        } catch (Exception e) {
            Log.w(TAG, "no signed ticket data: " + e);
        }
        return result;
    }
}
