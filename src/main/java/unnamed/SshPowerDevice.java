/*
 * Controls a remote device through one shared JSch SSH session and turns the device's text output
 * into values. connect() builds the session, and execCommand runs one shell command on an exec
 * channel and returns what it printed. The read and set methods build shell commands against
 * /proc/power and config files, then parse the text that comes back. Every public operation
 * reconnects first when the session field is null or has dropped, so callers never need to call
 * connect() themselves. Most operations retry a few times on JSchException, and a message starting
 * with "Auth fail" either stops the retries or becomes AuthException.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

/**
 * Reads and switches the /proc/power entries of a device over SSH and uploads files to it with scp.
 */
public final class SshPowerDevice {
    /**
     * Login details and address are read again each time connect() builds a session, so a change
     * here takes effect at the next reconnect.
     */
    public String host;
    public String user;
    public String password;
    /**
     * Used for the session and also in the default host key name, so each port gets its own stored
     * key.
     */
    private int port;
    // The name the device's host key is kept under; null keeps it under host:port
    public String hostKeyAlias;

    /**
     * The one session that every command uses; it is null until the first connect() and is
     * replaced by each call to connect().
     */
    public Session session;

    private static final String tag = "SSH";

    /**
     * Only stores the settings; nothing connects until an operation finds no live session.
     */
    public SshPowerDevice(final String user, final String password, final String host, final int port) {
        this.user = user;
        this.password = password;
        this.host = host;
        this.port = port;
    }

    /**
     * Reads the one-byte status that the remote scp sends after each step of an upload. For 1 or 2
     * it also reads the message text up to the newline and prints it. Callers treat any value
     * other than 0 as failure, and that includes -1 at end of stream.
     */
    private static int checkAck(final InputStream in) throws IOException
    {
        int b = in.read();
        // b may be 0 for success,
        //          1 for error,
        //          2 for fatal error,
        //          -1
        if (b == 0) return b;
        if (b == -1) return b;

        if (b == 1 || b == 2) {
            final StringBuffer sb = new StringBuffer();
            int c;
            do {
                c = in.read();
                sb.append((char) c);
            }
            while (c != '\n');
            if (b == 1) { // error
                System.out.print(sb.toString());
            }
            if (b == 2) { // fatal error
                System.out.print(sb.toString());
            }
        }
        return b;
    }
    
    
    /**
     * Polls every 100 ms until the remote command has finished and the channel has closed; it has
     * no timeout of its own.
     */
    private static void waitUntilClosed (final Channel channel) throws InterruptedException {
    	while (channel.isConnected()) {
    		Thread.sleep(100);
    	}
    }
    
    /**
     * Parse and retrieve values from command result
     * An empty result gives null
     *
     * @param length        number of entries
     * @param returnString  result of command execution
     * @return  array with values, nulls are possible
     */
    public static String[] parseIndexedLines(final int length, final String returnString) {
        if (returnString.length() == 0) {
            return null;
        }
        
        // Each line carries its slot number as the single character at position 5, so only slots 0
        // to 9 can be reached. The value starts at position 13.
        final String[] s = returnString.split("\n");
        final String[] r = new String[length];
        final int m = s.length;

        int i = 0;
        int index = 0;
        while (i < m) {
            try {
                final String indexStr = s[i].substring(5, 6);
                index = Integer.valueOf(indexStr);
            } catch (final Exception e) {
                e.printStackTrace();
                // A line without a readable index is skipped
                index = length;
            }
            // With length 4, a line whose sixth character is '2' puts its text from position 13
            // onward into r[2]. A '7' is out of range and the line is dropped. Slots that no line
            // names stay null.
            if (index < length) {
                final String value = s[i].substring(13);
                r[index] = value;
            }
            i++;
        }

        return r;
    }
    
    /**
     * Takes "key=value" lines and returns {short name, hardware address}, or null for empty
     * output. Keys that do not match are ignored, and a key that is missing leaves its slot null.
     */
    private static String[] parseBoardInfo(final String out) {
    	
    	if (out == null || out.length() == 0) {
    		return null;
    	}
		
    	final String[] result = new String[2];
    	String v[];
    	final String[] returnString = out.split("\n");
    	for (int i=0; i<returnString.length; i++) {
    		// Only the text between the first and second '=' is used as the value.
    		v =  returnString[i].split("=");
    		if (v[0].equals("board.shortname")) {
    			
    			result[0] = v[1];
    			
    		} else if(v[0].equals("board.hwaddr")) {
    			
    			// Needs a value of at least 12 characters and formats it as six colon-separated
    			// lowercase pairs. For example, "0A1B2C3D4E5F" becomes "0a:1b:2c:3d:4e:5f".
    			result[1] = (v[1].substring(0,2) + ":" + v[1].subSequence(2, 4)+ ":" + v[1].subSequence(4, 6)+ ":" + v[1].subSequence(6, 8)+ ":" 
            			+ v[1].subSequence(8, 10)+ ":" + v[1].subSequence(10, 12)).toLowerCase();
    			
    		}
    		
    	}
    	
    	return result;
    }
    
    /**
     * Parse outlet values from command result
     *
     * @param returnString    result of reading power data
     * @throws LegacyDeviceException
     */
    private static ScheduleState[] parseOutletStates(final int length, final String returnString) throws LegacyDeviceException
    {
		if (returnString == null || returnString.length() == 0) {
			
			return null;
		}
		
		// Every slot is filled in advance with its own index, so lines can set fields in any order
		// and outlets with no lines still have a state.
		final ScheduleState[] states = new ScheduleState[length];
		for (int i=0; i<length ; i++) {
			states[i] = new ScheduleState(i);
		}
		
		// Each line is expected to look like "name<N>:value", with N the outlet number starting at
		// 1. This matches what grep prints when it is given several files.
		final String[] returnStrings = returnString.split("\n");
		
		int j= 0;
		int index = 0;
		boolean legacyDeviceFound = false;
		
		while (j < returnStrings.length) {
			
			final String[] c = returnStrings[j].split(":");
			
			try {
				// The index comes from the last character of the name, minus one, so "v_rms3"
				// gives slot 2. If that character is not a digit, index keeps its value from the
				// previous line, which starts at 0.
				index = Integer.valueOf(c[0].substring(c[0].length()-1)) - 1;
			} catch(final Exception e) {
				e.printStackTrace();
			}
			
			// The "out" and "rel" lines set the on/off state, and they are the only lines that set
			// the flag checked after the loop.
			if (c[0].startsWith("out")) {
				try {
					states[index].setEnabled(c[1].startsWith("1"));
				} catch(final ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
					
				}
				legacyDeviceFound = true;
			} else if (c[0].startsWith("active_pwr")) {
				states[index].activePower = Double.valueOf(c[1]);
			} else if (c[0].startsWith("i_rms")) {
				states[index].current = Double.valueOf(c[1]);
			} else if (c[0].startsWith("v_rms")) {
				states[index].voltage = Double.valueOf(c[1]);
			} else if (c[0].startsWith("pf")) {
				states[index].powerFactor = Double.valueOf(c[1]);
			} else if (c[0].startsWith("dimmer_mode")) {
				// Dimmer mode is on when the value ends with "dimmer"; any other mode text means
				// off.
				states[index].dimmerMode = c[1].endsWith("dimmer");
			} else if (c[0].startsWith("dimmer_value")) {
				states[index].dimmerValue = Integer.valueOf(c[1]);
			} else if (c[0].startsWith("rel")) {
				try {
					states[index].setEnabled(c[1].startsWith("1"));
				} catch (final ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
					
				}
				legacyDeviceFound = true;
			}
			
			j++;
		}
		
		// Output that has measurement lines but no out* or rel* line still ends in
		// LegacyDeviceException rather than a result.
		if (!legacyDeviceFound) {
			throw new LegacyDeviceException();
		}
		
	    return states;
    }

    /**
     * Needs a connected session. It runs the command on a new exec channel, collects its standard
     * output in memory, and blocks until the command ends.
     */
    public final String execCommand(final String command) throws JSchException {

    	final ChannelExec channel = (ChannelExec) session.openChannel("exec");
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        channel.setOutputStream(baos);

        // Execute command
        channel.setCommand(command);
        // Output arrives in the background into baos after connect, so the buffer is read only
        // after the channel has closed.
        channel.connect();
        
        String returnString;
        try {
        	waitUntilClosed(channel);
        } catch (final InterruptedException e) {
        	// The output is incomplete, so it is not returned; the caller's thread stays interrupted
        	Thread.currentThread().interrupt();
        	channel.disconnect();
        	throw new JSchException("Interrupted", e);
        }
        
        // Decoded with the platform's default charset.
        returnString = baos.toString();
         
        try {
            baos.close();
        } catch (final IOException e) {
        	e.printStackTrace();
        }

        // Only the channel is closed; the session stays open for the next command.
        channel.disconnect();
        return returnString;

    }
    
    /**
     * retry counts extra attempts, so retry 3 allows up to 4 tries. Before each try it reconnects
     * if the session has dropped. Once the retries are used up, the last JSchException is thrown.
     */
    public final String execWithRetry(final String command, int retry) throws JSchException, CommandException {
    	
    	String returnString = null;
    	for (;;) {
    		
    		try {
    			
    			if (session == null || !(session.isConnected())) {
	    			Log.v(tag, "Reconnecting " + host);
	    			connect();
	    		}
    			
    			returnString = execCommand(command);
    			
    			break;
    			
    		} catch (final JSchException e) {
    			if (retry <= 0) {
    				throw e;
    			}
    			
    			retry--;
    		}
    		
    	}
    	
    	return returnString;
    }

    /**
     * Runs each command in order on the current session without reconnecting, logs each output,
     * and always returns null. Any element that is not a String fails the cast.
     */
    public final String runCommands(final ArrayList commands) throws JSchException {

    	for (final String comm : (ArrayList<String>)commands) {
    		Log.v(tag, execCommand(comm));
    	}

        return null;

    }

    /**
     * Builds a new JSch instance and session on every call. A stale session that is no longer
     * connected is closed before it is replaced.
     */
    public final void connect() throws JSchException {
    	
    	final JSch jsch = new JSch();

    	if (session != null && !(session.isConnected())) { 

    		session.disconnect();
    	}
    	
    	// Host keys are kept in the app's data directory. A device's key is taken the first time
    	// and must match from then on.
    	final File knownHosts = new File("/data/data/com.alvavia.mpower/", "known_hosts");
    	try {
    		// Does nothing if the file already exists; it only makes sure setKnownHosts has a file
    		// to read and add to.
    		knownHosts.createNewFile();
    	} catch (final IOException e) {
    		e.printStackTrace();
    	}
    	jsch.setKnownHosts(knownHosts.getPath());
    	// Each port has a key of its own, since one address may forward several ports to several devices.
    	final String keyName = hostKeyAlias != null ? hostKeyAlias : host + ":" + port;

 		session = jsch.getSession(user, host, port);
 		session.setPassword(password);
 		session.setHostKeyAlias(keyName);

 		final Properties config = new Properties();
 		// With no key stored under keyName, checking is turned off so the key the device offers is
 		// accepted and stored. Once a key is stored, checking is strict and a key that differs is
 		// rejected.
 		config.put("StrictHostKeyChecking", jsch.getHostKeyRepository().getHostKey(keyName, null).length > 0 ? "yes" : "no");
 		session.setConfig(config);

 		// 5 seconds connect timeout
 		Log.v("MFI", "Connecting SSH");
 		// A wrong password shows up here as a JSchException whose message starts with "Auth fail",
 		// which the callers look for.
 		session.connect(5000);
 		Log.v("MFI", "Connected SSH");
 		// read timeout in milliseconds
 		session.setTimeout(20000);
    }

    /**
     * Copies a local file with the scp sink protocol. It starts "scp -t" remotely, waits for an
     * ack, sends a "C0644 size name" header, waits for an ack, streams the bytes, sends a zero
     * byte, and waits for a final ack. Any failure becomes CommandException.
     */
    public final void uploadFirmware(final String selectedFirmwareFile, final String remoteFile, final FirmwareUpgradeTask progressReporter) throws CommandException {
    	String command = "scp -t " + remoteFile;  
    	Channel channel = null;
    	try {
	    	if (session == null || !(session.isConnected())) {
				Log.v("MFI", "Firmware upgrade SSH: Reconnecting " + host);
				connect();
			}

	    	channel = session.openChannel("exec");
	    	((ChannelExec)channel).setCommand(command);

	    	//get I/O streams for remote scp
	    	final OutputStream out = channel.getOutputStream(); 
	    	final InputStream in = channel.getInputStream(); 

	    	channel.connect();

	    	// This first ack means the remote scp has started and is ready for a header.
	    	if (checkAck(in) != 0) { 
	    		Log.v("MFI", "Firmware upgrade failed. CheckAck(1) error.");
	    		throw new CommandException();
	    	}

	    	// send "C0644 filesize filename", where filename should not include '/'
	    	long filesize= 0;
	    	final File firmwareFile = new File(selectedFirmwareFile);
	    	// File.length() gives 0 for a file that does not exist. In that case the header says 0
	    	// bytes, and opening the file below throws, which ends in CommandException.
	    	filesize = firmwareFile.length();
	    	
	    	Log.v("MFI", "Firmware upgrade: Firmware file size is: " + String.valueOf(filesize) + " bytes");
	    	command = "C0644 " + filesize + " ";
	    	// Only the part after the last '/' is sent, so "/sdcard/fw.bin" is sent as "fw.bin".
	    	if (selectedFirmwareFile.lastIndexOf('/') > 0){ 
	    		command += selectedFirmwareFile.substring(selectedFirmwareFile.lastIndexOf('/') + 1);
	    	} else {
	    		command += selectedFirmwareFile; 
	    	}

	    	Log.v("MFI", "Firmware upgrade: Firmware upload command:" + command);
	    	
	    	// The newline ends the header line that the remote scp reads.
	    	command += "\n"; 
	    	out.write(command.getBytes()); 
	    	out.flush();

	    	if (checkAck(in) != 0) {
	    		Log.v("MFI", "Firmware upgrade failed. CheckAck(2) error.");
	    		throw new CommandException();
	    	}

	    	// send a content of firmwareFile 
	    	final byte[] buf = new byte[1024]; 
	    	FileInputStream fis = null;
	    	try { 
	    		fis = new FileInputStream(selectedFirmwareFile);
	    		Log.v("MFI", "Firmware upgrade: Opening local file.");
	    		int totalSentBytes= 0;
	    		int percentage= 0;
	    		int prev_percentage= 0;
	    		for (;;) {
	    			final int len = fis.read(buf, 0, buf.length); 
	    			if (len<=0) break; 
	    			out.write(buf, 0, len);
	    			totalSentBytes= totalSentBytes + len;

	    			if(progressReporter != null && filesize != 0){
	    				// The figure is refreshed after every chunk of up to 1024 bytes; for
	    				// example, 512000 of 1024000 bytes gives 50. It is logged only when the
	    				// whole percentage changes. A file size of 0 skips reporting.
	    				percentage= Math.round(((float)totalSentBytes/(float)filesize)*100);
	    				progressReporter.reportProgress(percentage);
	    				if( percentage != prev_percentage ){
	    					Log.v("MFI", "Firmware upgrade:Sent bytes:" + String.valueOf(totalSentBytes) + ", percentage:" + String.valueOf(percentage));
	    					prev_percentage= percentage;
	    				}
	    			}

	    		}
	    		fis.close();
	    		fis=null;
	    	} catch (final Exception e) { 
	    		e.printStackTrace();
	    		try{
	    			if(fis != null) fis.close();
	    		} catch (final Exception ee) { }
	    		throw new CommandException();
	    	}
	    	// send '\0' 
	    	buf[0]=0; out.write(buf, 0, 1); out.flush();
	    	if(checkAck(in)!=0){ 
	    		Log.v("MFI", "Firmware upgrade failed. CheckAck(3) error.");
	    		throw new CommandException();
	    	} 
	    	out.close();

	    	channel.disconnect();
    	
    	} catch (final JSchException e) {
    		e.printStackTrace();
    		throw new CommandException();
    	} catch (final Exception e) {
    		e.printStackTrace();
    		throw new CommandException();
    	} finally {
    		// The channel is closed on every path, but the session is left open.
    		if (channel != null) {
    			channel.disconnect();
    		}
    	}
    }

    /**
     * Makes up to three tries and returns whether the write command ran. Outlet numbers start at 0
     * and file names at 1, so outlet 0 with value 50 runs "echo 50 > /proc/power/dimmer_value1".
     * An "Auth fail" ends the tries at once with false.
     */
    public final boolean setDimmerValue(final int outlet, final int value) {
    	boolean retry = true;
    	boolean success = false;
    	int timeoutCount = 0;
    	
    	while(retry && timeoutCount < 3) {
    		Log.v(tag, "Connecting " + host + " for attempt: " + String.valueOf(timeoutCount + 1));
			try {
				if (session == null || !(session.isConnected())) {
					Log.v(tag, "Reconnecting " + host);
					connect();
				}
				
    	    	// The command's output is ignored, so success only means the shell command ran,
    	    	// not that the device accepted the value.
    	    	execCommand("echo " + String.valueOf(value) + " > /proc/power/dimmer_value" + String.valueOf(outlet+1));
    	    	Log.v(tag, "echo " + String.valueOf(value) + " > /proc/power/dimmer_value" + String.valueOf(outlet+1));
				success = true;
				retry = false;
			} catch (final JSchException ex) {
				// Auth failure. Don't try again.
				if (ex.getMessage().startsWith("Auth fail")) {
					retry = false;
				} else {
					ex.printStackTrace();
				}
			}
			timeoutCount++;
    	}
    	
    	return success;
    }

    /**
     * Writes the string to a temp file in the app cache, uploads it through uploadFirmware without
     * progress reports, and deletes the temp file in every case. Returns false on an IOException;
     * a CommandException from the upload is thrown on to the caller.
     */
    public final boolean uploadConfig(final Context context, final String configString, final String remoteFile) throws CommandException {
    	File firmwareFile = null;
    	
    	// Write the configuration string to a temp file
		final File tempFolder = context.getCacheDir();
		try {
			firmwareFile = File.createTempFile("mpower", "cfg", tempFolder);
			
			final BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(firmwareFile));
			try {
				bufferedWriter.write(configString);
			} finally {
				bufferedWriter.close();
			}
			
			uploadFirmware(firmwareFile.getPath(), remoteFile, null);

		} catch (final IOException e) {
			e.printStackTrace();
			return false;
		}
		finally{
			if(firmwareFile != null && firmwareFile.exists()){
				firmwareFile.delete();
			}
		}
		
		return true;
    }
    
    /**
     * Makes no retries. When it has to open a new session, it first writes 1 to enabled1 through
     * enabled8. Otherwise it returns either the parsed board info (null for empty output) or a
     * single "1" or "0". "Auth fail" becomes AuthException, and every other SSH failure becomes
     * TimeoutException.
     */
    public final String[] fetchBoardInfo(final boolean onlyAuthCheck) throws TimeoutException, AuthException {
    	
    	try {
    		if (session == null || !(session.isConnected())) {
    			Log.v(tag, "Reconnecting");
    			connect();
		
    			// Enable relay-enabled bits
    			final String enableOutputsCommand = "echo 1 > /proc/power/enabled1" +
					";echo 1 > /proc/power/enabled2" +
					";echo 1 > /proc/power/enabled3" +
					";echo 1 > /proc/power/enabled4" +
					";echo 1 > /proc/power/enabled5" +
					";echo 1 > /proc/power/enabled6" +
					";echo 1 > /proc/power/enabled7" +
					";echo 1 > /proc/power/enabled8";
    			
    			// This write happens only right after a new connection, never on a session that is
    			// reused.
    			execCommand(enableOutputsCommand);
    		}
		
    		if (!onlyAuthCheck) {
    			return parseBoardInfo(execCommand("grep -e board.shortname -e hwaddr /etc/board.info"));
    		} else {
    			final String systemConfig = execCommand("cat /etc/persistent/cfg/mgmt");
    			// "1" if the management config is marked as default, else "0"
    			if (systemConfig.contains("mgmt.is_default=true")) {
    				return new String[]{"1"};
    			} else {
    				return new String[]{"0"};
    			}
    		}
    		
		} catch (final JSchException ex) {
			// Auth failure. Don't try again.
			if (ex.getMessage().startsWith("Auth fail")) {
				throw new AuthException();
			}
		
			throw new TimeoutException();
		}
    }
    
    /**
     * 
     * @param size           Outlet count
     * @param thirdgen       also read the dimmer values
     * @param relayData      read relay* instead of output*
     * @throws CommandException
     * @throws AuthException
     * @throws LegacyDeviceException
     */
    public final ScheduleState[] readOutletStates(final int size, final boolean thirdgen, final boolean relayData) throws CommandException, AuthException, LegacyDeviceException {

		// Makes no retries. It enables the outputs after a fresh connect, then reads all matching
		// /proc/power files in one grep. For example, relayData true with thirdgen false runs "cd
		// /proc/power;grep '' relay* active_pwr* i_rms* v_rms* pf*".
		try {
			if (session == null || !(session.isConnected())) {
				Log.v(tag, "Reconnecting " + host);
				connect();
		
				// Enable relay-enabled bits
				final String enableOutputsCommand = "echo 1 > /proc/power/enabled1" +
					";echo 1 > /proc/power/enabled2" +
					";echo 1 > /proc/power/enabled3" +
					";echo 1 > /proc/power/enabled4" +
					";echo 1 > /proc/power/enabled5" +
					";echo 1 > /proc/power/enabled6" +
					";echo 1 > /proc/power/enabled7" +
					";echo 1 > /proc/power/enabled8";
				
				execCommand(enableOutputsCommand);
			}
		
			String command;
			if (relayData) {
				// Because grep gets several files, it prefixes each line with "file:", such as
				// "relay1:1", and that prefix is what parseOutletStates splits on.
				command = "cd /proc/power;grep '' relay*";
			} else {
				command = "cd /proc/power;grep '' output*";				
			}
			command += " active_pwr* i_rms* v_rms* pf*";
			if (thirdgen) {
				command += " dimmer_*";
			}
			final String returnString = execCommand(command);
		
			return parseOutletStates(size, returnString);
			
		} catch (final JSchException e) {
			// Auth failure. Don't try again.
			if (e.getMessage().startsWith("Auth fail")) {
				throw new AuthException();
			} else {
				Log.v("MFI", "SSH is not connected. Reason: " + e.toString());
				throw new CommandException();
			}
		}
    }

    /**
     * The session object is kept, so the next operation sees it is not connected and reconnects.
     */
    public final void disconnect() {
    	try {
    		if (session != null) {
    			session.disconnect();
    		}
    	} catch(final Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * 
     * @return Success
     */
    public final boolean setOutletState(final int outlet, final boolean desiredState, final boolean relayData) {

    	boolean retry = true;
    	boolean success = false;
    	int timeoutCount = 0;
    	
    	while(retry && timeoutCount < 3) {
    		Log.v(tag, "Connecting " + host + " for attempt: " + String.valueOf(timeoutCount + 1));
			try {
				if (session == null || !(session.isConnected())) {
					Log.v(tag, "Reconnecting " + host);
					connect();
				}
				
				String outlet_name;
				if( relayData ){
					outlet_name= "relay";
				}
				else{
					outlet_name= "output";
				}
				
    	    	execCommand("echo " + 
    	    		(desiredState ? "1" : "0") +
    	    		" > /proc/power/" + outlet_name + String.valueOf(outlet+1));
    	    	Log.v(tag, "echo " + 
        	    	(desiredState ? "1" : "0") +
        	    	" > /proc/power/" + outlet_name + String.valueOf(outlet+1));
				success = true;
				retry = false;
			} catch (final JSchException ex) {
				// Auth failure. Don't try again.
				if (ex.getMessage().startsWith("Auth fail")) {
					retry = false;
				} else {
					ex.printStackTrace();
				}
			}
			timeoutCount++;
    	}
    	
    	return success;
    }

    /**
     * 
     * @return Contents of the device_file
     * @throws CommandException
     */
    public final String readDeviceFile() throws CommandException {
 
    	// Returns the output of the first cat that succeeds, which may be empty. After three
    	// JSchExceptions, including auth failures, it throws CommandException.
    	int retries= 3;

    	while(retries>0){
	    	try {
	    		if (session == null || !(session.isConnected())) {
	    			Log.v(tag, "Reconnecting " + host);
	    			connect();
	    		}
	    		
	    		Log.v("MFI", "SSH is executing cat /etc/persistent/cfg/device_file");
	    		return execCommand("cat /etc/persistent/cfg/device_file");
	    		
	    	} catch (final JSchException e) {
	    		e.printStackTrace();
	    		retries--;
	    	}
    	}
    	throw new CommandException();
    }

    /**
     * 
     * @return Contents of the system.cfg
     * @throws CommandException
     * @throws AuthException
     */
    public final String readSystemConfig() throws CommandException, AuthException {

    	// Failures on the first two tries are swallowed and retried. Only the third failure is
    	// checked, becoming AuthException for "Auth fail" and CommandException otherwise.
    	int retries= 3;
    	
    	while(retries>0){
	    	try {
	    		if (session == null || !(session.isConnected())) {
	    			Log.v(tag, "Reconnecting " + host);
	    			connect();
	    		}
	    		
	    		Log.v("MFI", "SSH is executing cat /tmp/system.cfg");
	    		return execCommand("cat /tmp/system.cfg");
	    		
	    	} catch (final JSchException e) {
	    		// Only the last failed attempt is reported
	    		if(retries == 1){
		    		if (e.getMessage().startsWith("Auth fail")) {
		    			throw new AuthException();
		    		} else {
		    			throw new CommandException();
		    		}
	    		}
	    		retries--;
	    	}
    	}
		
		throw new CommandException();
    }

	/**
	 * Returns {firmware version, system.cfg text, short name, hardware address} with no retries.
	 * Element 0 is always null in this method, and the last two are null when the board info is
	 * empty.
	 */
	public final String[] readSystemInfo() throws CommandException, AuthException {

		try {
			String firmwareVersion;
			final String[] boardInfoResult;
			if (session == null || !(session.isConnected())) {
				Log.v(tag, "Reconnecting " + host);
    			connect();
    		}
			
			Log.v("MFI", "SSH is executing cat /tmp/system.cfg");
			firmwareVersion = null;
			final String config = execCommand("cat /tmp/system.cfg");
			boardInfoResult = parseBoardInfo(execCommand("grep -e board.shortname -e hwaddr /etc/board.info"));
			
			if (boardInfoResult == null) {
				return new String[] {firmwareVersion, config, null, null};
			} else {
				return new String[] {firmwareVersion, config, boardInfoResult[0], boardInfoResult[1]};
			}
			
		} catch (final JSchException e) {
			// Auth failure. Don't try again.
			if (e.getMessage().startsWith("Auth fail")) {
				throw new AuthException();
			} else {
				throw new CommandException();
			}
		}
	}

	/**
	 * Allows up to four tries through execWithRetry. With output "ABCD 1.2.3\n", it drops the
	 * first four characters and trims the rest, returning "1.2.3".
	 */
	public final String readFirmwareVersion() throws JSchException, CommandException {
		
		final String firmwareVersion = execWithRetry("cat /etc/version", 3);
		
	   	if (firmwareVersion != null) {
	   		String trimmedString;
	   		// Skip the 4-character prefix
	   		trimmedString = firmwareVersion.substring(4).trim();
	    	return trimmedString;
	    }
	   	
	   	return firmwareVersion;
	}
	
}
