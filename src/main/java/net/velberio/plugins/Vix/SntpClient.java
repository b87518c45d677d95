package net.velberio.plugins.Vix;

public class SntpClient {
    public boolean requestTime(String host, int timeout) { throw new UnsupportedOperationException("PENDING"); }
    public long getNtpTime() { throw new UnsupportedOperationException("PENDING"); }
    public long getNtpTimeReference() { throw new UnsupportedOperationException("PENDING"); }
}
