/*
 * Maps an HTTP status code to an error kind by exact match on code: 408 gives NO_CONNECTION, while
 * any unmatched code, such as 500, gives SYSTEM_ERROR. Codes below 400 also log a warning.
 */
package com.ixravio.ion.error;

import com.ixravio.ion.log.Logger;

public enum IonError {
    SYSTEM_ERROR(0),
    NO_CONNECTION(408);

    public int code;

    IonError(int code){
        this.code = code;
    }

    public static IonError forHttpStatusCode(int statusCode) {
        if(statusCode < 400){
            Logger.w("IonError", "non error http status passed in " + statusCode);
        }
        for(IonError ionError : IonError.values()){
            if(statusCode == ionError.code){
                return ionError;
            }
        }
        return SYSTEM_ERROR;
    }

}
