/*
 * Builds download requests with DownloadUtils.RequestBuilder and hands them to this service class
 * to run. start sends method 0 with no parameters, while startWithData sends method 1 with the
 * JSON object as its serialized parameters. Both pass along the caller's parser class and
 * callback.
 */
package core.communication;

import android.content.Context;

import exceptions.IncorrectDeviceIDException;
import exceptions.SDKNotInitializedException;

import modules.util.StringCodec;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends DownloadUtils.BaseDownloadService{

    public DownloadService() {
        // Class.toString yields "class core.communication.DownloadService", and that text is what
        // the base service receives as its name.
        super(DownloadService.class.toString());
    }

    public void start(Context context, String url,
                       Class<? extends DownloadUtils.Parser> parser, DownloadUtils.ResponseCallback receiver)
            throws SDKNotInitializedException {
        // A null context is reported as an uninitialized SDK before any request is built.
        if (context == null) {
            throw new SDKNotInitializedException();
        }

        new DownloadUtils.RequestBuilder().setMethod(0).setParams(null)
                .setReceiver(receiver).setParser(parser).setUrl(url)
                .start(context, DownloadService.class);

    }

    public  void startWithData(
            Context context,
            JSONObject jObject,
            String url,
            Class<? extends DownloadUtils.Parser> parser,
            DownloadUtils.ResponseCallback receiver)
            throws IncorrectDeviceIDException, SDKNotInitializedException, JSONException{

        // This runs before toString so that whatever device data it adds to jObject is included in
        // the sent parameters.
        StringCodec.addDeviceData(context, jObject);
        new DownloadUtils.RequestBuilder().setMethod(1)
                .setParams( jObject.toString() )
                .setReceiver(receiver)
                .setParser(parser)
                .setUrl(url)
                .start(context, DownloadService.class);
    }
}
