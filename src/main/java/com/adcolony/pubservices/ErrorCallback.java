package com.adcolony.pubservices;

/**
 * An abstract hook that subclasses implement to receive a YvolverDefines.YvolverError value.
 */
abstract class ErrorCallback
{
    abstract void onError (YvolverDefines.YvolverError e);
}
