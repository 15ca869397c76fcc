/*
 * Base type for every API response shown. It holds the error code, a service message and two
 * update flags, and decides whether a call succeeded.
 */
package com.pelvalin.taxi.client.api.response;

public class ApiResponse {

    private int errorCode;
    private String serviceMessage;
    private boolean updateExists;
    private boolean updateRequired;

    /**
     * The code starts as SUCCESS, so an instance that never gets an error code counts as
     * successful.
     */
    public ApiResponse() {
        this.errorCode = ResponseCode.SUCCESS;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getServiceMessage() {
        return serviceMessage;
    }

    /**
     * A response whose code is SUCCESS still fails here when updateRequired is set, so callers
     * branching on this treat a forced update as an error.
     */
    public boolean isSuccess(){
        return this.errorCode==ResponseCode.SUCCESS && !isUpdateRequired();
    }

    public boolean isUpdateExists() {
        return updateExists;
    }

    public boolean isUpdateRequired() {
        return updateRequired;
    }

    public void setErrorCode(int errorCode){
        this.errorCode = errorCode;
    }
}
