/*
 * Contract for the platform implementations that NGJApplet drives. It covers init with an
 * endpoint, a credential and a third string, then activation, a proxy form of activation, and
 * deactivation. It also has CT setup flags, status getters that NGJApplet reads after
 * refreshStatistics, and destroy.
 */
package com.renrivio.ngj;

public interface NGJComponent {

    /**
     * NGJApplet treats any init result other than 0 as a failure.
     */
    public static final int NGJ_INST_ERROR_FAILURE = -1;

    public static final String NGJ_INST_ERROR_FAILURE_STR = "INIT_FAILED";

    public int init(String endpointAddr, String authCredential, String ctConfString);

    public int activate();

    public int porxyActivate();

    public boolean usingProxy();

    public int deActivate();

    public void setCTSetup(boolean isCTSetup);

    public boolean isCTSetup();

    public String getRip();

    public int destroy();

    public int refreshStatistics();

    public String getClientVersion();

    public String getIpAddress();

    public String getSubnetMask();

    public long getRedirectionMode();

    public String getConnectionName();

    public long getSessionLength();

    public long getDataTransferred();

    public int getConnectionStatus();

    public String getConnectionErrorString();
}
