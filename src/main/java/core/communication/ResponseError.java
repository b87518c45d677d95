/*
 * Plain serializable holder that DownloadUtils.Parser.parseResponse fills from each entry of a
 * JSON "Errors" array. parameterName is written here but has no getter.
 */
package core.communication;

import java.io.Serializable;

/**
 *
 * Class representing an error with the respective code, message and parameter name.
 *
 */
public class ResponseError implements Serializable {

    private int code;
    private String message;
    private String parameterName;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }
}
