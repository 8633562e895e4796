// Stand-in for Play Services' Api: names an API a client is built for (LocationServices.API).
package com.google.android.gms.common.api;

public class Api {
}
