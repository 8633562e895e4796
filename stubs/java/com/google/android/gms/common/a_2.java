// Stand-in for Play Services' ConnectionResult (com.google.android.gms.common.a_2): the reason a
// connection failed. The stand-in client always connects, so none is ever made.
package com.google.android.gms.common;

public class a_2 {
}
