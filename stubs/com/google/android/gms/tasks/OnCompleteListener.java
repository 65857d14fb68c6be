// Stand-in for Google Play services' OnCompleteListener (Play services is a host app these machines lack).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
