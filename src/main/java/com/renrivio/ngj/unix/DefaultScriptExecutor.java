package com.renrivio.ngj.unix;

import java.io.File;
import java.io.IOException;

/**
 * Base class for running scripts.
 */
public class DefaultScriptExecutor implements ScriptExecutor {

	public int executeScript(File parent, boolean stripNewlines, boolean noDebug) 
	throws IOException { 
		return -1; 
	}

	/**
	 * Executes the given script, with the given symbol set.
	 * If stripNewlines is true, then replace newline characters with spaces.
	 * If noDebug is true, then don't print out the message that the script is about to be run.
	 */
	public int executeScript(File parent, String[] symbolset, boolean stripNewlines, boolean noDebug) 
	throws IOException { 
		return -1; 
	}

	/**
	 * Executes the given command.
	 * If noDebug is true, then don't print out the message that the script is about to be run.
	 */
	public int executeCommand(String command, boolean noDebug) 
	throws IOException { 
		return -1; 
	}

	public int execute(String[] parms, String inData, StringBuffer outData, StringBuffer errData) 
	throws IOException { 
		return -1; 
	}

	public int execute(String[] parms, String inData, StringBuffer outData, StringBuffer errData, boolean noDebug) 
	throws IOException { 
		return -1; 
	}
}
