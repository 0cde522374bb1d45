// Stand-in for Google Mobile Ads (rewarded video): the reward for watching a video. No video ever
// plays here, so none is given.
package com.google.android.gms.ads.reward;

/**
 * Empty in this stub; the real one has getType and getAmount.
 */
public interface RewardItem
{
}
