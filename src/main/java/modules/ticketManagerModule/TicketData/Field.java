/*
 * Holds a field id with either a numeric or a text value and serializes it as one id byte, one
 * length byte and the value bytes. The FieldType passed to serialize picks the encoding: UINT and
 * DATETIME use the big-endian integer form, STRING uses UTF-8 text, and BLOB Base64-decodes the
 * stored text. PurchasedTicket.parseFields builds these from the ticket's field JSON. Each
 * serialize call also logs the id, size and value.
 */
package modules.ticketManagerModule.TicketData;

import android.util.Base64;

import core.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class Field {

    public enum FieldType {
        UINT,
        STRING,
        DATETIME,
        BLOB
    }

    /**
     * Written as a single byte in serialize, so only its low 8 bits reach the output.
     */
    private int fieldId;
    private long longValue;
    private String stringValue;

    public Field(int fieldId, long value) {
        this.fieldId = fieldId;
        this.longValue = value;
    }

    public Field(int fieldId, String value) {
        this.fieldId = fieldId;
        this.stringValue = value;
    }

    // big-endian bytes of the value, without leading zero bytes
    private byte[] encodeUintValue() {
        // The value is shifted right as it is consumed, so the field's own longValue is zero after
        // this returns. Worked example: 0x1234 puts 0x34 in temp[3] and 0x12 in temp[2], giving
        // index 2, and writes the bytes 12 34. A zero or negative value skips the loop and yields
        // an empty array.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] temp = new byte[8];
        int index = 0;
        while (longValue > 0) {
            temp[3 - index] = (byte) longValue;
            index++;
            longValue = longValue >> 8;
        }
        for (int i = 4 - index; i < 4; i++) {
            bos.write(temp[i]);
        }
        return bos.toByteArray();
    }

    private byte[] encodeStringValue() {
        // With no text value, the decimal form of the number is used and kept in stringValue.
        // Example: 42 encodes as the two bytes of "42".
        if (stringValue == null) {
            stringValue = Long.toString(longValue);
        }
        return stringValue.getBytes(Charset.forName("UTF-8"));
    }

    private byte[] decodeBlobValue() {
        // NO_WRAP decoding expects the Base64 text on a single line.
        return Base64.decode(stringValue, Base64.NO_WRAP);
    }

    public int getFieldId() {
        return fieldId;
    }

    public byte[] serialize(FieldType type) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] value = null;
        // Copied before encodeUintValue shifts the field to zero, so the log shows the value as it
        // was before encoding.
        Long longValue = this.longValue;

        bos.write((byte) fieldId);
        String valueForLog = null;
        switch (type) {
            case UINT:
                value = encodeUintValue();
                valueForLog = String.valueOf(longValue);
                break;
            case STRING:
                value = encodeStringValue();
                valueForLog = stringValue;
                if (stringValue == null) {
                    valueForLog = "" + longValue;
                }
                break;
            case BLOB:
                value = decodeBlobValue();
                valueForLog = stringValue;
                break;
            case DATETIME:
                value = encodeUintValue();
                valueForLog = String.valueOf(longValue);
                break;
        }
        int size = value.length;

        try {
            // The length goes out as one byte, so a value of 256 bytes or more has its length
            // wrapped modulo 256.
            bos.write((byte) size);
            bos.write(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] bytes = bos.toByteArray();
        //printouts

        for (int i = 0; i < bytes.length; i++) {
            if (i == 0) {
                Logger.info("id '" + fieldId + "': ");
            }
            if (i == 1) {
                Logger.info("  size '" + size + "': ");
            }
            if (i == 2) {
                Logger.info(" data: '" + valueForLog + "': ");
            }
        }


        return bos.toByteArray();
    }
}
