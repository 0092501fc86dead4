package com.renrivio.ngj.unix;

import com.renrivio.util.Logger;
import com.renrivio.util.LoggerConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Runs scripts and commands. String commands go through /bin/bash -c; array commands are passed to
 * Runtime.exec as given, with no shell.
 */
public class NixScriptExecutor extends DefaultScriptExecutor 
{

	private final static Logger logger 	= Logger.getInstance();
	private static final String className 	= NixScriptExecutor.class.getName();
	
	/**
	 * If the script is missing and exitOnScriptAbsence is true, nothing runs and EXIT_SUCCESS is
	 * returned. If it is false, FileNotFoundException is thrown.
	 */
	public int executeScript(
			File scriptFile, 
			String[] argsArray, 
			boolean exitOnScriptAbsence,
			boolean waitFor
		) throws IOException
	{
		logger.log(LoggerConstants.DEBUG, className, "Entered " + NixScriptExecutor.class + 
				".execute()" );
		final String scriptFileAbsPath = scriptFile.getAbsolutePath();
		logger.log(LoggerConstants.DEBUG, className, "Script file absolute path: " + scriptFileAbsPath );
		
		// The path is single-quoted so spaces or shell characters in it are not interpreted by
		// bash.
		String command = shellQuote(scriptFileAbsPath);
        	if (scriptFile.isFile() == false) 
        	{
            		if (exitOnScriptAbsence == true) 
            		{
            		    logger.log(LoggerConstants.DEBUG, className, "Script file <" + scriptFileAbsPath + 
            			    "> not found. exitOnScriptAbsence <" + exitOnScriptAbsence + ">");
            
            			// a missing script is not treated as a failure here
                        return EXIT_SUCCESS;
            		}
            
           		throw new FileNotFoundException("Script file: " 
            					+ scriptFileAbsPath + "not found");
        	} 
        
	        if (argsArray != null) 
	        {
	            for (int nIndx = 0; nIndx < argsArray.length; nIndx++) 
	            {
	                // Each argument is quoted on its own, so it reaches the script as one word; a
	                // null element becomes the word null.
	                command = command + " " + shellQuote(String.valueOf(argsArray[nIndx]));
	            }
	            logger.log(LoggerConstants.DEBUG, className, "Script with arguments: "
	                        + command);
	        }
	        return doExecute(command, waitFor);
	}

	/**
	 * @see com.renrivio.ngj.unix.ScriptExecutor#executeScript
	 * (java.io.File, boolean, boolean)
	 */
	public int executeScript(File scriptFile, boolean exitOnScriptAbsence,
	        boolean waitFor) throws IOException 
	{
		return executeScript(scriptFile, null, exitOnScriptAbsence, waitFor);
	}

	/**
	 * @see com.renrivio.ngj.unix.ScriptExecutor#executeCommand(java.lang.String, boolean)
	 */
	public int executeCommand(String command, boolean wait) throws IOException 
	{
		return doExecute(command, wait);
	}

	public int execute(String[] commands, String input, StringBuffer stdout,
	        StringBuffer stderr) throws IOException 
	{
		return execute(commands, input, stdout, stderr, true);
	}

	public int execute(String commands[], String stdin, StringBuffer output,
	        StringBuffer errout, boolean waitFor) throws IOException 
	{
		StringBuffer commandsBuffer = new StringBuffer();
	    for (int i = 0; i < commands.length; i++) 
	    {
	    	if (i > 0)
	        {
	        	commandsBuffer.append(", ");
	        }
	    	commandsBuffer.append(commands[i]);
	    }
	    logger.log(LoggerConstants.INFORMATION, className, "Executing script: " + commandsBuffer );
	    
	    Process process = Runtime.getRuntime().exec(commands);
	    // write stdin if has some.
	    boolean stdin_has_input = stdin != null && stdin.length() > 0;
	    // Input is written and the stream closed before the readers start, so the process sees end
	    // of input. A write failure is logged and execution continues. The bytes use the platform
	    // default charset, while output is read as UTF-8.
	    if (stdin_has_input)
	    {
	        try 
	        {
	        	OutputStream ostd = process.getOutputStream();
	            ostd.write(stdin.getBytes());
	            ostd.flush();
	            ostd.close();
	        } 
	        catch (IOException ioe) 
	        {
	            logger.log(LoggerConstants.ERROR, ioe);
	        }
	    }
	    // launch grabber when finished with writing input
	    OutputGrabber grabber = new OutputGrabber(process.getInputStream());
	    OutputGrabber error = new ErrorGrabber(process.getErrorStream());
	    grabber.setBuffer(output);
	    error.setBuffer(errout);
	    grabber.start();
	    error.start();
	    // Both readers are joined before waitFor, so the buffers are complete on return. This
	    // blocks until the process closes its streams, even when waitFor is false.
	    try 
	    {
	    	grabber.join();
	    	error.join();
	    } 
	    catch (InterruptedException ie) 
	    {
	    	logger.log(LoggerConstants.ERROR, ie);
	    }
	    
	    // Stays 0 when waitFor is false, so 0 does not mean success then.
	    int rcode = 0;
	    try 
	    {
	    	if( waitFor )
	    	{
			    rcode = process.waitFor();
	    	}
	        logger.log( LoggerConstants.INFORMATION, className, "Script returned with code: " + rcode);
	        
	    } 
	    catch (InterruptedException ie) 
	    {
	    	logger.log(LoggerConstants.ERROR, ie);
	        // An interrupted wait kills the process and reports -1.
	        process.destroy();
	        rcode = -1;
	    }
	    return rcode;
	}
	
	/**
	 * Wraps a value in single quotes; each embedded quote closes the quoting, adds an escaped
	 * quote and reopens. Example: it's becomes 'it'\''s', and an empty string becomes ''.
	 */
	private static String shellQuote(String value)
	{
		StringBuffer quoted = new StringBuffer("'");
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '\'')
			{
				quoted.append("'\\''");
			}
			else
			{
				quoted.append(c);
			}
		}
		quoted.append('\'');
		return quoted.toString();
	}

	/**
	 * Output is read and logged but not returned. A process waited for is destroyed once it ends
	 * or the wait is interrupted; when waitFor is false it runs on in the background. In that
	 * case, or on interrupt, -1 is returned.
	 */
	private int doExecute( String command, boolean waitFor  ) throws IOException
	{
	    int rcode 		= -1;
	    Process process = null;
	    // the command is run through a bash shell
	    String[] commands = {"/bin/bash", "-c", command};
	    Runtime runtime = Runtime.getRuntime();
	    try 
	    {
	        process = runtime.exec(commands);
	        InputStream processOutput = process.getInputStream();
	        InputStream processOutputError = process.getErrorStream();
	        OutputGrabber outgrabber = new OutputGrabber(processOutput);
	        OutputGrabber errgrabber = new ErrorGrabber(processOutputError);
	        // Daemon readers do not keep the JVM alive.
	        outgrabber.setDaemon(true);
	        errgrabber.setDaemon(true);
	        outgrabber.start();
	        errgrabber.start();
	        if( waitFor )
	        {
	        	rcode = process.waitFor();
	        }
	    } 
	    catch (InterruptedException ie) 
	    {
	    	logger.log(LoggerConstants.ERROR, ie);
	    } 
	    finally 
	    {
	        if (process != null && waitFor)
	        {
	        	process.destroy();
	        }
	    }
	    return rcode;
    }
	
	private static class ErrorGrabber extends OutputGrabber 
	{
	    /**
	     * sets error flag
	     * @param is - inputstream to read
	     */
	    public ErrorGrabber(InputStream is) 
	    {
	        super(is, true);
	    }
	}


	/**
	 * Reads one stream to its end on its own thread, in 512-char UTF-8 chunks. The error flag only
	 * changes the thread name and the log label.
	 */
	private static class OutputGrabber extends Thread 
	{
	
	    private final String innerClassName = OutputGrabber.class.getName();
	
	    // stream to read
	    private InputStream is;
	    // stores the content read from the stream
	    private StringBuffer buffer = new StringBuffer();
	    // am i reading errors = true o/w ouput - just for reporting and logging
	    private boolean errorStream = false;
	    private boolean externalBuffer = false;
	
	    /**
	     * Constructor Used when i am reading output
	     * 
	     * @param is -
	     *                inputstream to read
	     */
	    public OutputGrabber(InputStream is) 
	    {
	        this(is, false);
	    }
	
	    /**
	     * @param is          - inputstream to read
	     * @param errorStream - error flag true | false
	     */
	    public OutputGrabber(InputStream is, boolean errorStream) 
	    {
	        super((errorStream ? "ErrorGrabber-Threa" : "OutputGrabber-Thread"));
	        this.is = is;
	        this.errorStream = errorStream;
	    }
	
	    /**
	     * Makes the given buffer receive the content read, in place of the
	     * internal one. A null buffer is ignored.
	     * 
	     * @param anExternalBuffer
	     */
	    public void setBuffer(StringBuffer anExternalBuffer) 
	    {
	        // Call before start(), so all content lands in one buffer.
	        if (anExternalBuffer != null) 
	        {
	            externalBuffer = true;
	            buffer = anExternalBuffer;
	        }
	    }
	
	    /**
	     * This returns the buffer read from the stream or the content of an
	     * external buffer if it has been specified.
	     * 
	     * @return the content read so far
	     */
	    public String getOutput() 
	    {
	        return buffer.toString();
	    }
	
	    /**
	     * This appends the contents of a char array to the buffer
	     * 
	     * @param outputchars
	     *                the chars read
	     * @param read
	     *                how many chars were read
	     */
	    private void bufAppend(char[] outputchars, int read) 
	    {
	        buffer.append(outputchars, 0, read);
	    }
	
	    /** main method */
	    public void run()
	    {
	        if (is == null) 
	        {
	        	logger.log(LoggerConstants.ERROR, innerClassName, "Null stream");
	            return;
	        }
	
	        Reader reader 		= null;
	        int read 			= -1;
	        char[] outputchars 	= new char[512];
	        boolean logIo 		= true;
	        final String streamNamePart	= errorStream ? "Error" : "Output";
	        try 
	        {
	        	// using UTF-8, so the platform default is not used
	        	// that way we ensure that the string returned is the same source
	        	// received
		        	reader = new InputStreamReader(is, "UTF-8");
	            while ((read = reader.read(outputchars, 0, outputchars.length)) != -1) 
	            {
	                // only need to synch the buffer, cause I'll be fighting when I am
	                // reading and when someone wants the buffer
	                if (externalBuffer) 
	                {
	                    // Each chunk goes into a caller's buffer under that buffer's lock, so a
	                    // caller synchronizing on it never sees part of a chunk.
	                    synchronized (buffer) 
	                    {
	                        this.bufAppend(outputchars, read);
	                    }
	                    
	                } 
	                else 
	                {
	                    this.bufAppend(outputchars, read);
	                }
	            }
	            // this will keep the dump at a minimum
	            if ( buffer.length() > 0 && !externalBuffer ) 
	            {
	                // Only internal-buffer content is logged, once at the end; caller-supplied
	                // buffers are not.
	                logger.log(LoggerConstants.DEBUG, innerClassName, "[Process" 
	                						+ streamNamePart + "Stream]: " 
	                						+ buffer.toString() );
	            }
	        } 
	        catch (UnsupportedEncodingException uee) 
	        {
	            logger.log(LoggerConstants.ERROR, innerClassName, "UTF-8 encoding unsupported?");
	            uee.printStackTrace();
	        } 
	        catch (IOException ioex) 
	        {
	            if (logIo) 
	            {
	            	logger.log(LoggerConstants.ERROR, innerClassName, "Error reading ProcessOutputStream: " 
	            												+ ioex.getMessage() );
	            }
	        } 
	        finally 
	        {
		        // The stream is closed whether reading ended normally or not.
		        if (is != null) 
		        {
		            try 
		            {
		                is.close();
		            } 
		            catch (Exception e) 
		            {
		                // do nothing, it's not that important
		            }
	            }
	        }
	    }
    }
}
