/*
 * Reports the endpoint request to its event as successful only when the error is the none value;
 * no shared flag is touched.
 */
package com.adcolony.pubservices;

class YvolverEndpointCallback extends ErrorCallback
{
    final YvolverEndpointEvent parent;

    YvolverEndpointCallback(YvolverEndpointEvent parent)
    {
        this.parent = parent;
    }

    @Override
    public void onError(YvolverDefines.YvolverError error)
    {
        parent.complete(error == YvolverDefines.YvolverError.YVOLVER_ERROR_NONE, error);
    }
}
