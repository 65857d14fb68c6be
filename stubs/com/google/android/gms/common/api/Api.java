// Stand-in for Google Play services' Api (Play services is a host app these machines lack): names an API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
