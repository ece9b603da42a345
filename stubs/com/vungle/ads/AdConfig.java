// Stand-in for the Vungle SDK's AdConfig: the adapter passes a default one.
package com.vungle.ads;

public class AdConfig {
}
