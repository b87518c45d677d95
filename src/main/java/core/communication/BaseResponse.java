package core.communication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sdk.APIResponse;

/**
 * Default response structure of JSON files including Error's handling structure.
 * The default error codes are also specified here
 *
 */
public class BaseResponse implements Serializable {
    /** Boolean indicating the status of the response */
    private boolean success;

    /** All errors related to this response. */
    private List<ResponseError> errors;

    /** Response body, varies from response to response */
    private ResponseBody body;

    /** Error codes that take priority when picking the error to report */
    private int[] errorCodes = new int[]{ APIResponse.ERROR_CODE_NOT_EXISTING_CLIENT,
            APIResponse.ERROR_CODE_INVALID_COMMUNICATION_KEY, APIResponse.ERROR_CODE_TENANT_SUSPENDED,
            APIResponse.ERROR_CODE_TOPOLOGY_DISABLED, APIResponse.ERROR_CODE_ACCOUNT_DELETED,
            APIResponse.ERROR_CODE_CLIENT_SUSPENDED, APIResponse.ERROR_CODE_NOT_EXISTING_RESELLER,
            APIResponse.ERROR_CODE_WRONG_DEVICE_NUMBER_FOR_CLIENT, 165};

    /** Set the given response body to this base response */
    public void setBody(ResponseBody body){ this.body = body; }

    /** Add an error to the list of errors of this response*/
    public void addError(ResponseError error){
        // The list is created lazily, so getErrors() returns null until the first addError.
        if(this.errors == null)
            this.errors = new ArrayList<ResponseError>();
        this.errors.add(error); }

    /** Set the state of the transaction*/
    public void setSuccess(boolean success){ this.success = success; }

    /** Get the state of the transaction*/
    public boolean isSuccess(){ return this.success; }

    /** Gets the list of errors associated with this base response */
    public List<ResponseError> getErrors(){ return this.errors; }

    /** Gets the body associated with this base response */
    public ResponseBody getBody(){ return this.body; }

    /**
     * Find the most important error in the Response Base.
     * @return the first error with a priority code, otherwise the first error
     */
    public ResponseError findPriorityError(){
        // Precondition: at least one error has been added; otherwise errors is null and this
        // throws.
        Iterator<ResponseError> iterator = getErrors().iterator();
        ResponseError r;
        while(iterator.hasNext()){
            r = iterator.next();
            // The order of errors in the list decides which one wins; the order of codes in
            // errorCodes does not. Errors [3, 9, 5] return the 9.
            for(int s : errorCodes){
                if(r.getCode() == s){
                    return r;
                }
            }
        }
        // With no priority code present, the first error is returned.
        return getErrors().get(0);
    }
}
