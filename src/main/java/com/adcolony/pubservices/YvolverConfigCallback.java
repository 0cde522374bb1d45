/*
 * Records in the shared config success flag whether the config request finished with the none
 * error, then reports that result and the error to the owning event.
 */
package com.adcolony.pubservices;

class YvolverConfigCallback extends ErrorCallback
{
    final YvolverConfigEvent parent;

    YvolverConfigCallback(YvolverConfigEvent parent)
    {
        this.parent = parent;
    }

    @Override
    public void onError(YvolverDefines.YvolverError error)
    {
        // Set before complete is called, so the flag is already current when completion is
        // reported.
        parent.base._yvolverConfigSuccess = (error == YvolverDefines.YvolverError.YVOLVER_ERROR_NONE);
        parent.complete(parent.base._yvolverConfigSuccess, error);
    }
}
