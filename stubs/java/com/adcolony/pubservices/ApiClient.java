// Stand-in for the AdColony pub-services SDK: the client of its web service. Nothing calls the
// network: every call answers YVOLVER_ERROR_NETWORK at once, on the caller's thread.
package com.adcolony.pubservices;

import java.util.Map;

class ApiClient
{
    private static ApiClient instance;

    static synchronized ApiClient getInstance()
    {
        if (instance == null)
            instance = new ApiClient();
        return instance;
    }

    void callEndpointWithApiKey(String apiKey, String url, Map<String, String> data, String endpoint, boolean post,
                                Map<String, String> headers, int retries, ErrorCallback callback)
    {
        callEndpoint(url, data, endpoint, post, headers, retries, callback);
    }

    void callEndpoint(String url, Map<String, String> data, String endpoint, boolean post,
                      Map<String, String> headers, int retries, ErrorCallback callback)
    {
        callback.onError(YvolverDefines.YvolverError.YVOLVER_ERROR_NETWORK);
    }
}
