// Stand-in for the AdMob mediation adapter class: only used as a class literal to key network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
