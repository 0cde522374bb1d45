// Stand-in for the AdColony SDK: a message passed inside the SDK, with its JSON payload.
package com.adcolony.ads;

import org.json.JSONObject;

class ADCMessage {

    JSONObject data;

    ADCMessage(JSONObject data) {
        this.data = data;
    }
}
