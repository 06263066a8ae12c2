/*
 * Callback base with empty defaults, so subclasses override only the events they need.
 */
package com.syvovio.network;

public class ConnectionListener {
    public void onNetworkChanged(NetworkUtil.RequestCallback networkEnv) {}

    public void onNetworkLost() {}
}
