/*
 * Empty topology item type with no fields or behaviour of its own.
 */
package modules.topologyManagerModule.topologyData;

public class Route extends AbstractTopologyItem{
}
