/*
 * Empty serializable base type that the topology item classes extend.
 */
package modules.topologyManagerModule.topologyData;

import java.io.Serializable;

public abstract class AbstractTopologyItem implements Serializable{
}
