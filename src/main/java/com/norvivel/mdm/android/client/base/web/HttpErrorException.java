package com.norvivel.mdm.android.client.base.web;

import com.norvivel.mdm.android.client.main.MDMErrorCodes;

/**
 * An HTTP answer whose status code the caller does not accept. The message names the code, e.g.
 * "HTTP error 500", so callers can look for it in the text.
 */
public class HttpErrorException extends Exception
{
    private final int _responseCode;

    public HttpErrorException(int aResponseCode)
    {
        super("HTTP error " + aResponseCode);
        _responseCode = aResponseCode;
    }

    public int getResponseCode()
    {
        return _responseCode;
    }

    /**
     * The text for the user log, e.g. "HTTP request FAILED: 'Not Found'" for 404.
     */
    public String buildMessage()
    {
        String reason;
        switch (_responseCode)
        {
            case 400: reason = "Bad Request"; break;
            case 401: reason = "Unauthorized"; break;
            case 403: reason = "Forbidden"; break;
            case 404: reason = "Not Found"; break;
            case 408: reason = "Request Timeout"; break;
            case 409: reason = "Conflict"; break;
            case 500: reason = "Internal Server Error"; break;
            case 502: reason = "Bad Gateway"; break;
            case 503: reason = "Service Unavailable"; break;
            case 504: reason = "Gateway Timeout"; break;
            default: reason = "Unexpected response";
        }
        return "HTTP request FAILED: '" + reason + "'";
    }

    /**
     * Maps the HTTP code to the nearest MDM error code; codes with no counterpart give
     * ERROR_CODE_UNSPECIFIED_ERROR (411002), the code used for every other failure.
     */
    public int translateToMDMErrorCode()
    {
        switch (_responseCode)
        {
            case 400: return MDMErrorCodes.ERROR_CODE_BAD_REQUEST;
            case 401:
            case 403: return MDMErrorCodes.ERROR_CODE_ACCESS_DENIED;
            case 404:
            case 410: return MDMErrorCodes.ERROR_CODE_UNABLE_TO_FIND_SPECIFIED_OBJECT;
            case 405:
            case 501: return MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED;
            case 408:
            case 504: return MDMErrorCodes.ERROR_CODE_TIMED_OUT;
            case 413: return MDMErrorCodes.ERROR_CODE_OVERFLOW;
            case 423: return MDMErrorCodes.ERROR_CODE_LOCKED;
            case 429:
            case 503: return MDMErrorCodes.ERROR_CODE_SERVER_BUSY;
            default: return MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR;
        }
    }
}
