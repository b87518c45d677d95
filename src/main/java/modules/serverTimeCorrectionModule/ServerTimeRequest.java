/*
 * Runs a system-time download through DownloadService with ServTimeParser and routes its outcome
 * to a HandlerMessenger. attempt sets operation and starts the request; createReceiver captures
 * that mode, so onSuccess either forwards the server time in a bundle or stores it as the
 * correction offset and reports the new factor. Transport errors and exceptions go straight to the
 * callback in either mode.
 */
package modules.serverTimeCorrectionModule;

import android.content.Context;
import android.os.Bundle;

import core.AppPreferences;
import core.EndpointUrls;
import core.communication.AbstractRequestTask;
import core.communication.DownloadService;
import core.communication.DownloadUtils;
import core.util.MessageFactory;

import exceptions.SDKNotInitializedException;
import exceptions.SerializableException;

import modules.serverTimeCorrectionModule.ServerTimeCorrectionData.CorrectionStore;
import modules.serverTimeCorrectionModule.ServerTimeCorrectionData.ServTimeParser;

import garvovia.vixtechnology.com.vixmticketingsdk.R;

import org.json.JSONException;

import sdk.APIResponse;
import sdk.HandlerMessenger;

/**
 * Fetches the server's system time in one of two modes, chosen by operation: 0 reports the server
 * time to the caller, and 1 stores it as the local correction factor.
 */
public class ServerTimeRequest extends AbstractRequestTask {

      /**
       * The result arrives later through the callback as a plain message showing the stored
       * factor.
       */
      public void updateCorrection() {
            attempt(1);
      }

      /**
       * The result arrives later as a status message carrying the time under "serverTime".
       */
      public void syncServerTime() {
            attempt(0);
      }


      public ServerTimeRequest(int requestCode, Context c, HandlerMessenger callback) {
            super(requestCode, c, callback);
      }

      private void sendServerTime(Bundle data) {
            Bundle serverTimeBundle = new Bundle();
            // Bundle.getLong yields 0 if "response" is absent.
            serverTimeBundle.putLong("serverTime", data.getLong("response"));
            callback.send(MessageFactory.statusMessage(requestCode, context, APIResponse.Status.ok, R.string.server_time_received, serverTimeBundle));
      }

      private void updateCorrectionTime(Bundle data) {

            try {
                  // Stores server minus local time in whole seconds, so the factor read back below
                  // is the value just written, or 0 if the correction state is off.
                  ServerTime.setTimeCorrection(data.getLong("response"));
                  callback.send(
                          MessageFactory.plainMessage(
                                  requestCode,
                                  context.getString(R.string.correction_time_updated) +
                                          ": " +
                                          CorrectionStore.getCorrectionFactor(AppPreferences.getInstance(context))
                          )
                  );

            } catch (SDKNotInitializedException e) {

                  notifyError(requestCode, e);

            }

      }


      private void requestCorrectionTime() {

            try {
                  // Same download as requestServerTime; only the mode captured by createReceiver
                  // here makes its success path differ.
                  new DownloadService().start(context, EndpointUrls.getSystemTimeUrl(context), ServTimeParser.class, createReceiver());
            } catch (SDKNotInitializedException e) {
                  notifyError(requestCode, e);
            }


      }


      private void requestServerTime() {

            try {
                  // createReceiver runs after attempt has set operation to 0, so the receiver
                  // handles this response as a plain time report.
                  new DownloadService().start(context, EndpointUrls.getSystemTimeUrl(context), ServTimeParser.class, createReceiver());
            } catch (SDKNotInitializedException e) {
                  notifyError(requestCode, e);
            }


      }

      @Override
      public void attempt(int mode) {
            // operation is the mode selector of this task; each receiver keeps the one its request
            // was sent with. Values other than 0 and 1 send no request.
            operation = mode;

            switch (operation) {
                  case 0:
                        requestServerTime();
                        break;
                  case 1:
                        requestCorrectionTime();
                        break;
            }

      }

      @Override
      public DownloadUtils.ResponseCallback createReceiver() {

            // createReceiver is only reached through attempt, after operation is set, so this copy
            // is the current request's mode.
            final int mode = operation;
            return new DownloadUtils.ResponseCallback() {

                  @Override
                  public void onStart() {
                  }

                  @Override
                  public void onError(int errorCode, String errorMessage) {
                        // Errors go to the caller unchanged, tagged with requestCode, whatever the
                        // mode.
                        callback.send(MessageFactory.errorMessage(requestCode, errorCode, errorMessage));
                  }

                  @Override
                  public void onSuccess(Bundle data) {
                        // Dispatches on operation as it was when the request was sent.
                        switch (mode) {
                              case 0:
                                    sendServerTime(data);
                                    break;
                              case 1:
                                    updateCorrectionTime(data);
                                    break;
                        }

                  }

                  @Override
                  public void onException(SerializableException e1) {
                        // Exceptions are forwarded as they are, tagged with requestCode, in either
                        // mode.
                        callback.send(MessageFactory.serializableExceptionMessage(requestCode, e1));
                  }

            };

      }


}
