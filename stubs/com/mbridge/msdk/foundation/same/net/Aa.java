// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.foundation.same.net;

/** Internal class the adapter looks up by reflection; the stand-in has no members. */
public class Aa {}
