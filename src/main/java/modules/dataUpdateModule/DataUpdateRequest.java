/*
 * Runs the update as a chain of operations driven by the current operation number. startUpdate
 * begins at the configuration, and each finished download comes back through the receiver to
 * onDownloaded, which records what it got and calls attempt for the next number. A skipped step
 * calls attempt directly instead. The versions read from the configuration are shared state that
 * every later step compares against the ids in the preferences, so the configuration must be
 * downloaded first. An error from the server or the download stops the chain, because no later
 * attempt is made.
 */
package modules.dataUpdateModule;

import android.content.Context;
import android.os.Bundle;

import core.AppPreferences;
import core.EndpointUrls;
import core.communication.AbstractRequestTask;
import core.communication.BaseResponse;
import core.communication.DownloadService;
import core.communication.DownloadUtils;
import core.util.MessageFactory;

import exceptions.SerializableException;

import garvovia.vixtechnology.com.vixmticketingsdk.R;

import modules.dataUpdateModule.PrivateKeysData.PrivateKeyDataKeys;
import modules.dataUpdateModule.PrivateKeysData.PrivateKeyParser;
import modules.dataUpdateModule.VersionData.ConfigurationParser;
import modules.dataUpdateModule.VersionData.ConfigurationVersionHolder;
import modules.flashPassManagerModule.FlashPassAnimData.FlashPassAnimation;
import modules.flashPassManagerModule.FlashPassAnimData.FlashPassAnimationParser;
import modules.topologyManagerModule.topologyData.TopologyParser;
import modules.topologyManagerModule.topologyData.TopologyVersion;

import org.json.JSONObject;

import sdk.HandlerMessenger;

/**
 * Updates the SDK data: fetches the configuration, then the client private key, the FlashPass
 * animations and the topology, each only when its id in the configuration differs from the one
 * stored after its last download. Progress goes out with what 1, the end with what 0.
 */
public class DataUpdateRequest extends AbstractRequestTask {

    /** Operations, in the order they run. */
    private static final int CONFIGURATION = 0;
    private static final int KEYS = 1;
    private static final int ANIMATIONS = 2;
    private static final int TOPOLOGY = 3;
    /**
     * DONE has no case of its own: it falls to the default branch, which sends the final message,
     * so any number past TOPOLOGY ends the update.
     */
    private static final int DONE = 4;

    /**
     * Set only by the configuration download; the KEYS, ANIMATIONS and TOPOLOGY steps dereference
     * it, so they can run only after that download succeeded.
     */
    private ConfigurationVersionHolder versions;

    public DataUpdateRequest(int requestCode, Context context, HandlerMessenger callback) {
        super(requestCode, context, callback);
    }

    public void startUpdate() {
        attempt(CONFIGURATION);
    }

    @Override
    protected void attempt(int operation) {
        // Recorded before the switch so that step and onDownloaded, which both work from
        // operation, know which stage is running or answered.
        this.operation = operation;
        try {
            switch (operation) {
                case CONFIGURATION:
                    request(EndpointUrls.getConfigurationUrl(context), ConfigurationParser.class);
                    break;
                case KEYS:
                    step(PrivateKeyDataKeys.LatestPrivateKeyName.latestPrivateKeyKey, versions.getRsaKeyId(),
                            R.string.updating_keys, R.string.keys_up_to_date,
                            EndpointUrls.getClientPrivateKeyUrl(context), PrivateKeyParser.class);
                    break;
                case ANIMATIONS:
                    step(FlashPassAnimation.FlashPassAnimationKeys.latestAnimationsKey, versions.getFlashPassAnimationId(),
                            R.string.updating_animations, R.string.animations_up_to_date,
                            EndpointUrls.getFlashPassAnimationUrl(context), FlashPassAnimationParser.class);
                    break;
                case TOPOLOGY:
                    step(TopologyVersion.latestTopologyVersion, versions.getTopologyVersionId(),
                            R.string.updating_topology, R.string.topology_up_to_date,
                            EndpointUrls.getTicketTypesUrl(context), TopologyParser.class);
                    break;
                default:
                    callback.send(MessageFactory.okMessage(requestCode, context, R.string.sdk_data_updated));
                    break;
            }
        } catch (Exception e) {
            onError(e);
        }
    }

    /**
     * Downloads one kind of data when its id changed, else reports it up to date and goes on.
     */
    private void step(String storedIdKey, int id, int updatingMessage, int upToDateMessage, String url,
                      Class<? extends DownloadUtils.Parser> parser) throws Exception {
        // The stored id defaults to -1 when this kind was never downloaded, so the first update
        // always downloads it; stored 7 with configuration id 7 skips, stored 7 with id 8
        // downloads.
        if (AppPreferences.getInstance(context).getInt(storedIdKey, -1) == id) {
            callback.send(MessageFactory.okMessageWithWhat(requestCode, context, upToDateMessage, 1));
            // Moving on directly nests the next attempt inside this one, but that attempt has its
            // own try, so an exception from a later step is handled there.
            attempt(operation + 1);
        } else {
            callback.send(MessageFactory.okMessageWithWhat(requestCode, context, updatingMessage, 1));
            request(url, parser);
        }
    }

    private void request(String url, Class<? extends DownloadUtils.Parser> parser) throws Exception {
        // Each download gets a fresh receiver and an empty JSON body; the result is delivered
        // through the receiver from createReceiver, not returned here.
        new DownloadService().startWithData(context, new JSONObject(), url, parser, createReceiver());
    }

    private void onDownloaded(Bundle data) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        switch (operation) {
            case CONFIGURATION:
                // The cast assumes ConfigurationParser produced a ConfigurationVersionHolder as
                // the body of the BaseResponse kept under the "response" key.
                versions = (ConfigurationVersionHolder) ((BaseResponse) data.getSerializable("response")).getBody();
                callback.send(MessageFactory.okMessageWithWhat(requestCode, context, R.string.version_data_received, 1));
                break;
            case KEYS:
                // Each id is stored only after its download succeeded, so a failed download leaves
                // the old id in place and the next update tries that data again.
                preferences.putInt(PrivateKeyDataKeys.LatestPrivateKeyName.latestPrivateKeyKey, versions.getRsaKeyId());
                break;
            case ANIMATIONS:
                preferences.putInt(FlashPassAnimation.FlashPassAnimationKeys.latestAnimationsKey, versions.getFlashPassAnimationId());
                break;
            case TOPOLOGY:
                preferences.putInt(TopologyVersion.latestTopologyVersion, versions.getTopologyVersionId());
                break;
            default:
                break;
        }
        // Every successful download, the configuration included, advances to the next operation.
        attempt(operation + 1);
    }

    @Override
    protected DownloadUtils.ResponseCallback createReceiver() {
        return new DownloadUtils.ResponseCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(int code, String message) {
                // Errors are passed to the caller without calling attempt again, so the remaining
                // steps of this update do not run.
                callback.send(MessageFactory.errorMessage(requestCode, code, message));
            }

            @Override
            public void onSuccess(Bundle data) {
                onDownloaded(data);
            }

            @Override
            public void onException(SerializableException e) {
                callback.send(MessageFactory.serializableExceptionMessage(requestCode, e));
            }
        };
    }
}
