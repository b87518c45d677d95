/*
 * Drives HceWorker's processCommandApdu with hand-built command APDUs and checks the status words
 * it returns. Before each test the SDK is reset to none and the static HceApduHandler instance is
 * cleared, so each test starts from a fresh handler with no active ticket. select builds a
 * SELECT-by-name command from a hex AID string.
 */
package net.velberio.libatacnfchce.biz;

import static org.junit.Assert.assertArrayEquals;

import internal.HceApduHandler;

import java.io.ByteArrayOutputStream;

import net.velberio.mobilityventis.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class HceWorkerTest {

    /**
     * Status word expected for a successful SELECT of the app's AID.
     */
    private static final byte[] OK = { (byte) 0x90, 0x00 };

    private HceWorker worker;

    @Before
    public void startService() {
        // no SDK: there is no active ticket
        AppTestSupport.resetSdk(null);
        // Clears the cached handler by field name so state from an earlier test does not carry
        // over.
        AppTestSupport.setStatic(HceApduHandler.class, "instance", null);
        // create() runs the service's onCreate before any command is sent.
        worker = Robolectric.buildService(HceWorker.class).create().get();
    }

    @Test
    public void answersSelectReadRecordAndUnknownCommands() {
        // The SELECT uses the AID from the app's hce_aid string resource.
        assertArrayEquals(OK, worker.processCommandApdu(select(RuntimeEnvironment.getApplication().getString(R.string.hce_aid)), null));
        // READ RECORD 1 with no active ticket: record not found
        assertArrayEquals(new byte[] { 0x6a, (byte) 0x83 }, worker.processCommandApdu(new byte[] { 0x00, (byte) 0xb2, 0x01, 0x04, 0x00 }, null));
        // GET DATA is not answered
        assertArrayEquals(new byte[] { 0x6d, 0x00 }, worker.processCommandApdu(new byte[] { 0x00, (byte) 0xca, 0x00, 0x00 }, null));
    }

    @Test
    public void anotherAidIsNotFound() {
        // A SELECT for any AID other than the app's is answered with this status word, not with
        // OK.
        assertArrayEquals(new byte[] { 0x6a, (byte) 0x82 }, worker.processCommandApdu(select("F0565849540002"), null));
    }

    // SELECT by name: 00 A4 04 00 Lc AID Le
    private static byte[] select(String hexAid) {
        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        apdu.write(0x00);
        apdu.write(0xa4);
        apdu.write(0x04);
        apdu.write(0x00);
        // Lc is the AID length in bytes, two hex digits per byte, so a 14-character string gives
        // 7.
        apdu.write(hexAid.length() / 2);
        for (int i = 0; i < hexAid.length(); i += 2) {
            // Each pair of hex digits is parsed in base 16 into one byte; for example "a4" gives
            // 0xA4.
            apdu.write(Integer.parseInt(hexAid.substring(i, i + 2), 16));
        }
        apdu.write(0x00);
        return apdu.toByteArray();
    }
}
