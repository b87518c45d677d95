/*
 * Carries ConfigurationParser's results: the topology version, RSA key and flash pass animation
 * ids, plus whether the response lacked a ticket selection address. It is a plain ResponseBody
 * with getters and setters and no validation.
 */
package modules.dataUpdateModule.VersionData;

import core.communication.ResponseBody;

public class ConfigurationVersionHolder extends ResponseBody {
    private int topologyVersionId;
    private int rsaKeyId;
    /**
     * True when TicketSelectionAddress was absent or null in the response, so no purchase URL was
     * saved.
     */
    private boolean ticketSelectionAbsent;
    private int flashPassAnimationId;

    public int getRsaKeyId() {
        return rsaKeyId;
    }

    public void setRsaKeyId(int rsaKeyId) {
        this.rsaKeyId = rsaKeyId;
    }

    public void setTicketSelectionAbsent(boolean ticketSelectionAbsent) {
        this.ticketSelectionAbsent = ticketSelectionAbsent;
    }

    public int getFlashPassAnimationId() {
        return flashPassAnimationId;
    }

    public void setFlashPassAnimationId(int flashPassAnimationId) {
        this.flashPassAnimationId = flashPassAnimationId;
    }

    public int getTopologyVersionId() {
        return topologyVersionId;
    }

    public void setTopologyVersionId(int topologyVersionId) {
        this.topologyVersionId = topologyVersionId;
    }

    public boolean isTicketSelectionAbsent() {
        return ticketSelectionAbsent;
    }
}
