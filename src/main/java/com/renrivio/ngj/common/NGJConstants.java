/*
 * Defines string keys for init parameters and boolean feature flags, and inherits the AVConstants
 * members. Each flag is true when a marker file of the given name exists in the user's home
 * directory, checked once when the interface's fields are initialized, so adding or removing a
 * file later has no effect until the JVM restarts.
 */
package com.renrivio.ngj.common;

import com.renrivio.AVConstants;

import java.io.File;

/**
 * Constants shared by NGJ components: init parameter names and
 * feature flags enabled by marker files in the user's home directory.
 */

public interface NGJConstants extends AVConstants
{
	// debug init param
	public static final String PARAM_DEBUG             = "NGJ_DEBUG";

	// ctsetup init param
	public static final String PARAM_SETUP_ONLY           = "CTSetup";

	// remote IP init param
	public static final String PARAM_RIP               = "NGJ_RIP";

	/**
	 * Key for the input idle timeout setting passed at init.
	 */
	public static final String PARAM_IDLE_TIME_OUT     = "InputIdleTimeout";

	public static final String PARAM_ENDPOINT_ADDRESS  = "EndpointAddress";

	public static final String PARAM_REALM     		   = "Realm";
	
	/**
	 * Only existence matters; the file's contents are never read, so an empty file enables the
	 * flag.
	 */
	public static final boolean ENABLE_DEBUG        = 	(new File(System.getProperty("user.home"),"avc.debug")).exists();
	
	public static final boolean PREF_LDNS        = 	(new File(System.getProperty("user.home"),"avc.ldns")).exists();
	
	public static final boolean PROXY_RESET =        (new File(System.getProperty("user.home"),"avc.proxy.reset")).exists();
	
	public static final boolean NOEVENT =        (new File(System.getProperty("user.home"),"avc.noevent")).exists();
	
	public static final boolean NOESP =        (new File(System.getProperty("user.home"),"avc.noesp")).exists();
	
	public static final boolean NOCMP =        (new File(System.getProperty("user.home"),"avc.nocmp")).exists();
	
	public static final boolean FILT =        (new File(System.getProperty("user.home"),"avc.filt")).exists();
	
	public static final boolean OTUN =        (new File(System.getProperty("user.home"),"avc.otun")).exists();
	
	
}
