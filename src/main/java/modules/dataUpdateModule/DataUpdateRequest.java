package modules.dataUpdateModule;

import android.content.Context;

import sdk.HandlerMessenger;

public class DataUpdateRequest {
    public DataUpdateRequest(int requestCode, Context context, HandlerMessenger messenger) { throw new UnsupportedOperationException("PENDING"); }
    public void startUpdate() { throw new UnsupportedOperationException("PENDING"); }
}
