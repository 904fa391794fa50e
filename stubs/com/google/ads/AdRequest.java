// Stand-in for the legacy AdMob SDK's ad request (the SDK is not served): asks for nothing.
package com.google.ads;

public class AdRequest {
}
