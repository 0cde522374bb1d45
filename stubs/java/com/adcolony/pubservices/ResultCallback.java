// Stand-in for the AdColony pub-services SDK: the callback a toast bridge calls once its view is
// closed; like every callback here it gets a YvolverError.
package com.adcolony.pubservices;

abstract class ResultCallback extends ErrorCallback
{
}
