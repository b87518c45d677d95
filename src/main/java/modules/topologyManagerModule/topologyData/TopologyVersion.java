package modules.topologyManagerModule.topologyData;

import modules.common.StringCodec;

/**
 * Holds a single constant produced by StringCodec.decode when the class loads.
 */
public class TopologyVersion {
	public static final String latestTopologyVersion = StringCodec.decode("latest_topology_version");

}
