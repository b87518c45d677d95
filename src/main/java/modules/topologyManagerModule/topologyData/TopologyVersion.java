package modules.topologyManagerModule.topologyData;

import modules.util.StringCodec;

/**
 * Holds a single constant produced by StringCodec.encode when the class loads.
 */
public class TopologyVersion {
	public static final String latestTopologyVersion = StringCodec.encode("latest_topology_version");

}
