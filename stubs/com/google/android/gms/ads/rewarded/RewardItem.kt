// Stand-in for Google Mobile Ads' RewardItem (the stand-in never grants a reward).
package com.google.android.gms.ads.rewarded

interface RewardItem
