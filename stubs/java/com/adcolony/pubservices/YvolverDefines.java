// Stand-in for the AdColony pub-services SDK: shared constants and error codes.
package com.adcolony.pubservices;

final class YvolverDefines
{
    static final String ENDPOINT_URL_KEY = "endpoint_url";
    static final String INIT_URL_KEY = "init_url";

    private YvolverDefines()
    {
    }

    /**
     * YvolverException uses the ordinal as its error code.
     */
    enum YvolverError
    {
        YVOLVER_ERROR_NONE,
        YVOLVER_ERROR_NETWORK
    }
}
