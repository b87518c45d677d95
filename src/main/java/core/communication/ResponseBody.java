/*
 * Empty serializable base for response payload types, instantiable only through subclasses.
 */
package core.communication;

import java.io.Serializable;

public abstract  class ResponseBody implements Serializable {

    public ResponseBody(){}

}
