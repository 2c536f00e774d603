// Stand-in for the Facebook Audience Network SDK (ads are not rebuilt): an ad unit.
package com.facebook.ads;

public interface Ad {
}
