/*
 * Sets the shared init success flag from whether the init request returned the none error, then
 * passes that result and the error to the event.
 */
package com.adcolony.pubservices;

class YvolverInitCallback extends ErrorCallback
{
    final YvolverInitEvent parent;

    YvolverInitCallback(YvolverInitEvent parent)
    {
        this.parent = parent;
    }

    @Override
    public void onError(YvolverDefines.YvolverError error)
    {
        parent.base._yvolverInitSuccess = (error == YvolverDefines.YvolverError.YVOLVER_ERROR_NONE);
        parent.complete(parent.base._yvolverInitSuccess, error);
    }
}
