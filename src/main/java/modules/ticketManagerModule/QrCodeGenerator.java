/*
 * Builds the signed, Base64-encoded payload for a ticket's QR code. generateQrCode starts from
 * server-supplied encoded data when present, or else serializes the fields through encodeFields,
 * then appends fields for corrected server time, validity time, activation time, an optional
 * single-ride activation time and the private key id. TicketSigner signs everything written so
 * far, the signature is appended as field 255, and the whole stream is Base64 encoded without line
 * wraps.
 */
package modules.ticketManagerModule;

import android.content.Context;
import android.util.Base64;

import core.SdkConfig;
import core.TicketDatabase;
import core.util.Logger;

import exceptions.NoPrivateKeyException;
import exceptions.SDKNotInitializedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import modules.serverTimeCorrectionModule.ServerTime;
import modules.ticketManagerModule.TicketData.Field;
import modules.ticketManagerModule.TicketData.PurchasedTicket;

public class QrCodeGenerator {

    /**
     * Maps each field id to its wire type and writes fields in list order; an id not listed yields
     * no bytes and only an error log, so that field is left out of the output.
     */
    private static ByteArrayOutputStream encodeFields(List<Field> fields)
    {
        byte[] dataToSign;
        ByteArrayOutputStream dataToServerStream = new ByteArrayOutputStream();
        for (Field f:fields)
        {
            // Reset for each field so an unknown id cannot reuse the previous field's bytes.
            dataToSign = null;

            switch (f.getFieldId())
            {

                //STRING
                case 1:
                case 2:
                case 8:
                case 9:
                case 10:
                case 11:
                    dataToSign = f.serialize(Field.FieldType.STRING);
                    break;

                //DATETIME
                case 65:
                case 66:
                case 76:
                    dataToSign = f.serialize(Field.FieldType.DATETIME);
                    break;

                //BLOB
                case 127:
                    dataToSign = f.serialize(Field.FieldType.BLOB);
                    break;

                //UINT
                case 0:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 12:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 77:
                case 126:
                    dataToSign = f.serialize(Field.FieldType.UINT);
                    break;

            }

            try {

                if (dataToSign!=null){
                    dataToServerStream.write(dataToSign);
                } else
                {
                    Logger.error("THERE IS NEW FIELD! QRCODE WILL BE PROBABLY NOT VALID!  FIELD ID: "+f.getFieldId());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dataToServerStream;
    }



    public static String generateQrCode(List<Field> fields, String recievedEncodedServerData, PurchasedTicket ticket, Context c) throws NoPrivateKeyException, SDKNotInitializedException, IOException {

        ByteArrayOutputStream additionalDataStream = new ByteArrayOutputStream();

        // A null or empty server string means the fields are encoded locally; otherwise the
        // decoded bytes are used and fields is ignored.
        if (recievedEncodedServerData==null || recievedEncodedServerData.length() <= 0)
        {

            additionalDataStream = encodeFields(fields);

        } else
        {
            additionalDataStream.write(Base64.decode(recievedEncodedServerData, Base64.NO_WRAP));
        }

        // Corrected time in whole seconds: system time 1000500 ms with factor 2 and no negation
        // gives 1002500 ms, written as 1002.
        long serverTime = ServerTime.getServerTime(0)/1000;
        // Also converted to whole seconds, matching the server time field.
        long activationTime = ticket.getActivationTimeForQR().getTime()/1000;
        int validityTime = SdkConfig.getInstanceValidityTime(c);

        Logger.info("ticket validity time "+validityTime);

        int privatKeyNumber = PrivateKeyReader.getPrivateKeyId(TicketDatabase.getInstance(c));
        Logger.info("activation time in UTC "+ticket.getActivationTimeForQR().getTime());
        Field serverTimeDateTimeField = new Field(200, serverTime);
        Field validityTimeUintField = new Field(201, validityTime);
        Field activationDateTimeField = new Field(202, activationTime);
        Field singleRideActivationDateTimeField = null;
        Field privateKeyNumberField = new Field(254, privatKeyNumber);

        // Field 203 is added only for single metro rides that have a single-ride activation date;
        // otherwise the key number follows the activation time directly.
        if (ticket.isSingleMetroRide() && ticket.getSingleRideActivationDateForQR()!=null)
        {
            long singleRideActivationTime = ticket.getSingleRideActivationDateForQR().getTime()/1000;
            singleRideActivationDateTimeField = new Field(203, singleRideActivationTime);
        }



        try {
            // The order of these writes fixes the order of the appended fields, and all of them
            // fall inside the signed data below.
            additionalDataStream.write(serverTimeDateTimeField.serialize(Field.FieldType.DATETIME));
            additionalDataStream.write(validityTimeUintField.serialize(Field.FieldType.UINT));
            additionalDataStream.write(activationDateTimeField.serialize(Field.FieldType.DATETIME));
            if (singleRideActivationDateTimeField!=null){
                additionalDataStream.write(singleRideActivationDateTimeField.serialize(Field.FieldType.DATETIME));
            }
            additionalDataStream.write(privateKeyNumberField.serialize(Field.FieldType.UINT));
        } catch (IOException e) { }



        String encodedTicket=null;
        //генерация подписи
        try {


            // The signature covers every byte up to and including field 254; field 255 is written
            // afterwards, so it is not part of the signed data.
            String signature = new TicketSigner(c).sign(additionalDataStream.toByteArray());

            Field f = new Field(255, signature);

            additionalDataStream.write(f.serialize(Field.FieldType.BLOB));

            encodedTicket = Base64.encodeToString(additionalDataStream.toByteArray(), Base64.NO_WRAP);

        } catch (Exception e) {
            // Any signing or encoding failure reaches the caller as an IOException wrapping the
            // cause.
            throw new IOException(e);
        }
        Logger.info("server data"+recievedEncodedServerData);
        Logger.info("signed ticket: "+encodedTicket);
        return encodedTicket;

    }



}
