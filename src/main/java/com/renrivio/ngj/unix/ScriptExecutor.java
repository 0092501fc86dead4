package com.renrivio.ngj.unix;

import java.io.File;
import java.io.IOException;

/**
 * Contract for running scripts and commands. EXIT_SUCCESS and EXIT_NEED_AUTHENTICATION name exit
 * codes a script may return. In the implementation shown, a skipped missing script also yields
 * EXIT_SUCCESS. A call that does not wait yields 0 or -1 instead of the script's code, so these
 * values carry meaning only when waitFor is true. The four-argument execute there always waits.
 */
public interface ScriptExecutor 
{

	/** Integer returned when a script execution has successfully completed */
    int EXIT_SUCCESS = 0;
    
    /**
     * Integer returned when a script indicates that authentication needs to be
     * performed
     */
    int EXIT_NEED_AUTHENTICATION = 50;

    /**
     * Execute a script with arguments. If the script we want to run is not found
     * an <code>IOException</code> is thrown unless ignoreAbsence is set.
     * 
     * @param script 		- that <code>File</code> representing the script to be
     *            	executed
     * @param args			 	- arguments passed to the script
     * @param ignoreAbsence 	- don't throw an <code>IOException</code>
     * @param waitFor 			- wait for the script exit status
     * @return - the exit code reported by the script
     * @throws IOException on failure to read or start the script
     */
    int executeScript(File script, String[] args, boolean ignoreAbsence, boolean waitFor)
        throws IOException;

    /**
     * Execute a script script. If the script we want to run is not found
     * an <code>IOException</code> is thrown unless ignoreAbsence is set.
     * 
     * @param script 		- that <code>File</code> representing the script to be
     *            	executed
     * @param ignoreAbsence - don't throw an <code>IOException</code>
     * @param waitFor 			- wait for the script exit status
     * @return - the exit code reported by the script
     * @throws IOException on failure to read or start the script
     */
    int executeScript(File script, boolean ignoreAbsence, boolean waitFor) throws IOException;

    /**
     * Execute a command
     * 
     * @param command - <code>String</code> containing a command that will be
     *            run in a forked shell
     * @throws IOException on failure to read or start the script
     * @param waitFor 			- wait for the script exit status
     * @return - the exit code reported by the script
     */
    int executeCommand(String command, boolean waitFor) throws IOException;

    /**
     * Execute a command given as an array of strings, feeding it the given
     * standard input and grabbing its output.
     * 
     * @param commands - an array of string commands
     * @param stdin - command standard input
     * @param stdout 		- <code>StringBuffer</code> to grab the script
     *            output
     * @param stderr 		- <code>StringBuffer</code> to grab the script error
     *            output
     * @throws IOException on failure to read or start the script
     * @return exit code
     */
    int execute(String[] commands, String stdin, StringBuffer stdout,
            StringBuffer stderr) throws IOException;
    
    /**
    * Execute a command given as an array of strings, feeding it the given
    * standard input and grabbing its output.
    * 
    * @param commands - an array of string commands
    * @param stdin - command standard input
    * @param stdout 		- <code>StringBuffer</code> to grab the script
    *            output
    * @param stderr 		- <code>StringBuffer</code> to grab the script error
    *            output
    * @param waitFor 			- wait for the exit status
    * @throws IOException on failure to read or start the script
    * @return exit code
    */
   int execute(String[] commands, String stdin, StringBuffer stdout,
           StringBuffer stderr, boolean waitFor) throws IOException;

}
