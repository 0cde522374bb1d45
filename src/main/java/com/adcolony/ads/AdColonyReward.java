/*
 * Builds a reward record from an ADCMessage's JSON data by reading the reward amount, reward name,
 * success flag and zone id once in the constructor.
 */
package com.adcolony.ads;

public class AdColonyReward {

    private int rewardAmount;
    private String rewardName;
    private boolean success;
    private String zoneId;

    AdColonyReward(ADCMessage message) {
        this.rewardAmount = JsonHelper.getInt(message.data, "reward_amount");
        this.rewardName = JsonHelper.getString(message.data, "reward_name");
        this.success = JsonHelper.getBoolean(message.data, "success");
        this.zoneId = JsonHelper.getString(message.data, "zone_id");
    }
}
