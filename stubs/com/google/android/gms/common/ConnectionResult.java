// Stand-in for Google Play services' ConnectionResult (Play services is a host app these machines lack): the reason a connection failed.
package com.google.android.gms.common;

public final class ConnectionResult {
}
