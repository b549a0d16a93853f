/*
 * Stand-in for the downloader library's client stub: the client's connection to the service.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public interface IStub {
    void connect(Context c);

    void disconnect(Context c);
}
