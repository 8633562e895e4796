// Stand-in for Play Services' ConnectionResult: the reason a connection failed. The stand-in
// client always connects, so none is ever made.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
