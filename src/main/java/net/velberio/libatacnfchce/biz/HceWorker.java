/*
 * Host card emulation service that answers reader APDUs. processCommandApdu classifies each
 * command by its leading bytes, passes SELECT application and READ RECORD to the HceApduHandler
 * obtained in onCreate, and answers every other command with a fixed two-byte status word.
 * Classification is a first-match chain, so the order of the tests decides the result.
 */
package net.velberio.libatacnfchce.biz;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import internal.HceApduHandler;

public class HceWorker  extends HostApduService {

    String tag = "HCEWORKER";
    /**
     * Set once in onCreate and shared by every later processCommandApdu call; the two forwarding
     * branches rely on it being set there.
     */
    HceApduHandler apduHandler;

    @Override
    public void onCreate()
    {
        // getInstance can return null, so init runs only when a handler was obtained.
        apduHandler = HceApduHandler.getInstance(this);
        if (apduHandler!=null)
            apduHandler.init();
    }

    @Override
    public void onDeactivated(int reason) {

    }

    /**
     * Builds a fresh response array for each command; apart from the handler, no state carries
     * over between calls here.
     */
    @Override
    public byte[] processCommandApdu(byte[] bytes, Bundle bundle)
    {
        byte[] response = null;

        HceCommand command = classifyCommand(bytes);

        switch  (command)
        {
            // Chosen for any bytes that match no pattern, including an empty array, because every
            // test checks the length before it reads an index.
            case none:
                // Unknown command (6D00)
                response = new byte[] { 0x6d, 0x00 };
                break;
            case selectApplication:
                response = apduHandler.selectApplication(bytes);
                break;
            case selectFile:
                // Commands that are recognised but not served all get the same status word, 6986.
                response = new byte[] { 0x69, (byte) 0x86 };
                break;
            case readRecord:
                response =  apduHandler.readRecord(bytes);
                break;
            case updateRecord:
                response = new byte[] { 0x69, (byte) 0x86 };
                break;
            case appendRecord:
                response = new byte[] { 0x69, (byte) 0x86 };
                break;
            case increaseCounters:
                response = new byte[] { 0x69, (byte) 0x86 };
                break;
            case decreaseCounters:
                response = new byte[] { 0x69, (byte) 0x86 };
                break;
            case closeSecureSession:
                response = new byte[] { 0x69, (byte) 0x86 };
                break;
            case openSecureSession:
                response = new byte[] { 0x69, (byte) 0x86 };
                break;
            default:
                response = new byte[] { 0x69, (byte) 0x86 };
                break;
        }

        return response;
    }

    /**
     * none marks input that matched no pattern; the other constants name the command classes that
     * classifyCommand can return.
     */
    enum HceCommand
    {
        none,
        selectApplication,
        selectFile,
        readRecord,
        updateRecord,
        appendRecord,
        increaseCounters,
        decreaseCounters,
        openSecureSession,
        closeSecureSession

    }

    /**
     * Select application only accepts CLA 00 with P1 04, and select file needs P1 09 or 02. For
     * example, 00 A4 04 00 is a select application, while 94 A4 04 00 matches neither test and
     * ends as none, giving 6D00.
     */
    private HceCommand classifyCommand(byte[] bytes)
    {
        if (this.isSelectApplication(bytes))
            return HceCommand.selectApplication;
        else if (this.isReadRecord(bytes))
            return HceCommand.readRecord;
        else if (this.isUpdateRecord(bytes))
            return HceCommand.updateRecord;
        else if (this.isAppendRecord(bytes))
            return HceCommand.appendRecord;
        else if (this.isIncreaseCounters(bytes))
            return HceCommand.increaseCounters;
        else if (this.isDecreaseCounters(bytes))
            return HceCommand.decreaseCounters;
        else if (this.isSelectFile(bytes))
            return HceCommand.selectFile;
        else if (this.isOpenSecureSession(bytes))
            return HceCommand.openSecureSession;
        else if (this.isCloseSecureSession(bytes))
            return HceCommand.closeSecureSession;
        else
            return HceCommand.none;
    }

    private boolean isSelectApplication(byte[] cmd)
    {
        // Pattern "0x00, 0xA4, 0x04,"
        return cmd.length >= 3 &&
                cmd[0] == (byte) 0x00 &&
                cmd[1] == (byte) 0xA4 &&
                cmd[2] == (byte) 0x04;
    }
    /**
     * The length must be exactly 5 or 6, CLA must be 00, 94 or 80, and INS must be B2 or 01. So 00
     * B2 01 0C 00 is a read record, but the same header in a 7-byte command fails here and is
     * checked against the later patterns instead.
     */
    private boolean isReadRecord(byte[] cmd)
    {
        // Pattern " 0x00, 0xB2, ......," o " 0x94, 0xB2, ......,"
        return (cmd.length == 5 || cmd.length == 6) &&
                (cmd[0] == (byte) 0x00 || cmd[0] == (byte) 0x94 || cmd[0] == (byte) 0x80) &&
                (cmd[1] == (byte) 0xB2 || cmd[1] == (byte) 0x01);
    }
    /**
     * At least five bytes are needed here, so a 4-byte 00 DC command is not treated as an update
     * record.
     */
    private boolean isUpdateRecord(byte[] cmd)
    {
        // Pattern " 0x00, 0xDC," o " 0x94, 0xDC,"
        return cmd.length >= 5 &&
                (cmd[0] == (byte) 0x00 || cmd[0] == (byte) 0x94) &&
                cmd[1] == (byte) 0xDC;
    }
    private boolean isAppendRecord(byte[] cmd)
    {
        // Pattern " 0x00, 0xE2," or " 0x94, 0xE2,"
        return cmd.length >= 5 &&
                (cmd[0] == (byte) 0x00 || cmd[0] == (byte) 0x94) &&
                cmd[1] == (byte) 0xE2;
    }
    /**
     * The counter tests need at least nine bytes; a shorter 00 3A command falls through to none.
     */
    private boolean isIncreaseCounters(byte[] cmd)
    {
        // Pattern " 0x00, 0x3A," o " 0x94, 0x3A,"
        return cmd.length >= 9 &&
                (cmd[0] == (byte) 0x00 || cmd[0] == (byte) 0x94) &&
                cmd[1] == (byte) 0x3A;
    }
    private boolean isDecreaseCounters(byte[] cmd)
    {
        // Pattern "0x00, 0x38," o " 0x94, 0x38,"
        return cmd.length >= 9 &&
                (cmd[0] == (byte) 0x00 || cmd[0] == (byte) 0x94) &&
                cmd[1] == (byte) 0x38;
    }
    private boolean isSelectFile(byte[] cmd)
    {
        // Pattern " 0x00, 0xA4, 0x09," o " 0x94, 0xA4, 0x09," (P1 0x02 too)
        return cmd.length >= 3  &&
                (cmd[0] == (byte)0x00 || cmd[0] == (byte)0x94) &&
                cmd[1] == (byte)0xA4 &&
                (cmd[2] == (byte)0x09 || cmd[2] == (byte)0x02);
    }
    /**
     * Only CLA and INS are checked here, so any command of two or more bytes with INS 8A is
     * classed as open secure session.
     */
    private boolean isOpenSecureSession(byte[] cmd)
    {
        // Pattern "0x00, 0x8A," or "0x94, 0x8A,"
        return cmd.length >= 2  &&
                (cmd[0] == (byte)0x00 || cmd[0] == (byte)0x94) &&
                cmd[1] == (byte)0x8A;
    }
    private boolean isCloseSecureSession(byte[] cmd)
    {
        // Pattern "0x00, 0x8E," o "0x94, 0x8E,"
        return cmd.length >= 2  &&
                (cmd[0] == (byte)0x00 || cmd[0] == (byte)0x94) &&
                cmd[1] == (byte)0x8E;
    }

}
