package internal;

import android.content.Context;

public class HceApduHandler {
    public static HceApduHandler getInstance(Context context) { throw new UnsupportedOperationException("PENDING"); }
    public void init() { throw new UnsupportedOperationException("PENDING"); }
    public byte[] selectApplication(byte[] command) { throw new UnsupportedOperationException("PENDING"); }
    public byte[] readRecord(byte[] command) { throw new UnsupportedOperationException("PENDING"); }
}
