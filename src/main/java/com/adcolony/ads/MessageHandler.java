/*
 * Package-private single-method callback contract for handling an ADCMessage.
 */
package com.adcolony.ads;

interface MessageHandler {

    void onMessage(ADCMessage msg);
}
