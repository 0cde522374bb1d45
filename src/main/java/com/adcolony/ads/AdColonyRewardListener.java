/*
 * Single-method callback contract that receives an AdColonyReward object.
 */
package com.adcolony.ads;

public interface AdColonyRewardListener {

    void onReward(AdColonyReward reward);
}
