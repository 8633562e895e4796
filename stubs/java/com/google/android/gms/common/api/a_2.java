// Stand-in for Play Services' Api (com.google.android.gms.common.api.a_2): names an API a client
// is built for (LocationServices.API).
package com.google.android.gms.common.api;

public class a_2 {
}
