// Stand-in for Google Play services' Task (Play services is a host app these machines lack): the outcome of an asynchronous call.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract boolean isSuccessful();
}
