package com.renrivio.ngj.common;

import com.renrivio.ngj.NGJComponent;
import com.renrivio.util.Logger;

/**
 * This is the abstract base class common to all platform implementations
 * of NGJComponent.  Holds only information common to all platforms and implements
 * NGJComponent.init and   @link ngj.NGJComponent#refreshStatistics
 * leaving the rest of the activation unimplemented.
 */

public abstract class BaseNGJComponent implements NGJComponent
{
	/**
	 * Process, Session or Connection Identification obtained through init
	 */
	protected String server;
	protected String authCredentials;
	protected String realm;

	/**
	 * Set only by init. Nothing in this class resets it, so it stays true after deActivate or
	 * destroy unless a subclass clears it.
	 */
	protected boolean initialized = false;

	protected Logger log = Logger.getInstance();

	/**
	 * Backs setCTSetup and isCTSetup. As setCTSetup documents, it is meant to be set before the
	 * agent is activated.
	 */
	protected boolean setup = false;

	/**
	 * Nothing in this class sets this to true, and porxyActivate here returns -1, so usingProxy()
	 * stays false unless a subclass assigns it.
	 */
	protected boolean usingProxy = false;
	
	/**
	 * Stores the connection parameters and marks the component as initialized.
	 * @param server - the host name or IP address of the Renrivio server
	 * @param authCredentials - the credentials used to authenticate to the server
	 * @param realm - the authentication realm
	 * @return 0 always
	 */
	public int init(String server, String authCredentials, String realm)
	{
		// Values are stored as given, with no null or empty check. A second call to init
		// overwrites all three.
		this.server          = server;
		this.authCredentials = authCredentials;
		this.realm			 = realm;
		// Assigned only after all three fields are stored. Because init always returns 0, a caller
		// cannot detect a failure from this return value.
		initialized     = true;
		return 0;
	}

	/**
	 * Each platform subclass must supply these. The base class's own int methods use 0 as the
	 * default result and -1 for unsupported.
	 */
	public abstract int activate();
	public abstract int deActivate();
	public abstract int destroy();

	/**
	 * Refresh any statistics held by the implementation.
	 * This call may not be implemented by sub-classes.   This base implementation
	 * provides a default behavior.
	 * @return 0 currently returns 0.
	 */
	public int refreshStatistics()  { return 0; }

	/**
	 * Activates a CT session in proxy mode with a local proxy configuration
	 * @return -1 currently returns -1 (not supported by this base implementation).
	 */
	public int porxyActivate(){return -1;}

	/**
	 * Returns if proxy is used for port redirection
	 * @return true if using proxy
	 */
	public boolean usingProxy(){return usingProxy;}


	/**
	 * Sets the CTSetup status before agent is activated
	 * @param setup true to enable CT Setup mode
	 */
	public void setCTSetup(boolean setup){this.setup = setup;}


	/**Is the connection in CT Setup mode
	 * @return true if in CT Setup Mode
	 */
	public boolean isCTSetup(){return setup;}

	/**
	 * Get the Redirect IP Address of the dedicated connection.
	 * This call may not be implemented by sub-classes.   This base implementation
	 * provides a default behavior.
	 * @return null currently returns null.
	 */
	public String getRip(){return null;}

	/**
	 * Get the client version.
	 * This call may not be implemented by sub-classes.   This base implementation
	 * provides a default behavior.
	 * @return null currently returns null.
	 */
	public String getClientVersion(){return null;}

	/**
	 * Get the virtual IP address of the dedicated connection.
	 * This call may not be implemented by sub-classes.   This base implementation
	 * provides a default behavior.
	 * @return null currently returns null.
	 */
	public String  getIpAddress(){return null;}

	/**
	 * Get the virtual IP subnet mask of the dedicated connection.
	 * This call may not be implemented by sub-classes.   This base implementation
	 * provides a default behavior.
	 * @return null currently returns null.
	 */
	public String getSubnetMask(){return null;}

	/**
	 * Gets an active connection's current redirection mode.
	 * This call may not be implemented by sub-classes.   This base implementation
	 * provides a default behavior.
	 * @return 0 currently returns 0.
	 */
	public long getRedirectionMode(){return 0;}

	/**
	 * Gets an active connection's name.
	 * This call may not be implemented by sub-classes.   This base implementation
	 * provides a default behavior.
	 * @return null currently returns null.
	 */
	public String getConnectionName(){return null;}

	/**
	 * Gets the connection time of the current session since it was established
	 * This call may not be implemented by sub-classes.   This base implementation
	 * provides a default behavior.
	 * @return 0 currently returns 0.
	 */
	public long getSessionLength(){return 0;}

	/**
	 * Gets the amount of data transmitted and received during the current session
	 * This call may not be implemented by sub-classes.   This base implementation
	 * provides a default behavior.
	 * @return 0 currently returns 0.
	 */
	public long getDataTransferred(){return 0;}

	/**
	 * Returns a numeric code for the current status of the session.
	 * This call may not be implemented by sub-classes.   This base implementation
	 * provides a default behavior.
	 * @return 0 currently returns 0.
	 */
	public int getConnectionStatus(){return 0;}

	/**
	 * Returns a text representation of the current status for
	 * the session.  This method should return a descriptive text
	 * of any errors associated with the session.
	 * This call may not be implemented by sub-classes.   This base implementation
	 * provides a default behavior.
	 * @return null currently returns null.
	 */
	public String getConnectionErrorString(){return null;}

}
