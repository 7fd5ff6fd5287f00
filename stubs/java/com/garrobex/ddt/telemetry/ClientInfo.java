// Stand-in for the maker's telemetry client. See README.md, "Stand-ins".
package com.garrobex.ddt.telemetry;

/**
 * Stand-in for the maker's telemetry client: the application sending events and its version.
 */
public class ClientInfo {
    final String mApplicationName;
    final String mVersion;

    public ClientInfo(String applicationName, String version) {
        mApplicationName = applicationName;
        mVersion = version;
    }
}
