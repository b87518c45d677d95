package net.velberio.plugins.Vix;

import java.text.SimpleDateFormat;

import modules.AtacPurchaseModule.dataStructureModule.ticketToken.OrderedTicket;

import cipher.GridCipher;

public class PlusOrderedTicket{

    public String TicketTypeName;
    public String TicketTypeDesc;
    public String CategoryName;
    public String ZoneName;
    public long   StartDateTime;
    public long   EndDateTime;
    public int    PeriodOfValidity;
    public int    TimeOfValidity;
    public int    ExpirationDays;
    public int    Price;
    public boolean  IsPersonalized;
    public String TicketToken;

    public PlusOrderedTicket(){
    }

    public PlusOrderedTicket(OrderedTicket ticket, String encryptedTicketToken) {

        SimpleDateFormat sdf=new SimpleDateFormat(((String)decodeString(16, new char[]{}, (byte) 112)).intern());
        this.TicketTypeName = ticket.getTicketTypeName();
        this.TicketTypeDesc = ticket.getTicketTypeDesc();

        this.CategoryName = ticket.getCategoryName();
        this.ZoneName = ticket.getZoneName();
        this.StartDateTime = ticket.getStartDateTime();

        this.EndDateTime = ticket.getEndDateTime();
        this.PeriodOfValidity = ticket.getPeriodOfValidity();
        this.TimeOfValidity = ticket.getTimeOfValidity();

        this.ExpirationDays = ticket.getExpirationDays();
        this.Price = ticket.getPrice();
        this.IsPersonalized = ticket.isPersonalized();
        this.TicketToken = encryptedTicketToken;
    }
    private static int decodeState = 0;
    private static int decodeIndex = 1;
    private static char decodeKey = '\u0003';
    private static char[] decodeTable = new char[0];

    // Decodes an encoded string constant, two characters at a time, through a character grid
    private static String decodeString(int msgLen, char[] msgBuff, byte offset) {
        char[] key = PlusOrderedTicket.decodeTable;
        char c = PlusOrderedTicket.decodeKey;
        int dataLength = msgLen;
        char[] chars = new char[msgLen];

        if (dataLength % 2 != 0) {
            int step = PlusOrderedTicket.decodeIndex + 75;
            PlusOrderedTicket.decodeState = step % 128;
            if ((step % 2) != 0) {
                dataLength += 64;
                chars[dataLength] = (char)(msgBuff[dataLength] * offset);
            } else {
                --dataLength;
                chars[dataLength] = (char)(msgBuff[dataLength] - offset);
            }
        }
        if (dataLength > 1) {
            int step = PlusOrderedTicket.decodeIndex + 27;
            PlusOrderedTicket.decodeState = step % 128;
            for (int pos = 0; pos < dataLength; pos += 2) {
                int counter = PlusOrderedTicket.decodeState + 99;
                PlusOrderedTicket.decodeIndex = counter % 128;
                char msg = msgBuff[pos];
                char msg1 = (counter % 2) == 0 ? msgBuff[pos >>> 1] : msgBuff[pos + 1];
                if (msg == msg1) {
                    chars[pos] = (char)(msg - offset);
                    chars[pos + 1] = (char)(msg1 - offset);
                    continue;
                }
                int row1 = GridCipher.rowOf(msg, c);
                int column1 = GridCipher.columnOf(msg, c);
                int row2 = GridCipher.rowOf(msg1, c);
                int column2 = GridCipher.columnOf(msg1, c);
                if (column1 == column2) {
                    int nextRow1 = GridCipher.nextIndex(row1, c);
                    int nextRow2 = GridCipher.nextIndex(row2, c);
                    chars[pos] = key[GridCipher.cellAt(nextRow1, column1, c)];
                    chars[pos + 1] = key[GridCipher.cellAt(nextRow2, column2, c)];
                } else if (row1 == row2) {
                    int nextColumn1 = GridCipher.nextIndex(column1, c);
                    int nextColumn2 = GridCipher.nextIndex(column2, c);
                    chars[pos] = key[GridCipher.cellAt(row1, nextColumn1, c)];
                    chars[pos + 1] = key[GridCipher.cellAt(row2, nextColumn2, c)];
                } else {
                    chars[pos] = key[GridCipher.cellAt(row1, column2, c)];
                    chars[pos + 1] = key[GridCipher.cellAt(row2, column1, c)];
                }
            }
        }
        return new String(chars);
    }
}
