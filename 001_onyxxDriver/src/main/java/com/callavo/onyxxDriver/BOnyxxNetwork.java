package com.callavo.onyxxDriver;

import com.callavo.onyxxDriver.fileIO.BOnyxxCollisionArbitrationFeatures;
import com.callavo.onyxxDriver.fileIO.DisplayLogFile;
import com.callavo.onyxxDriver.fileIO.OnyxxFileAccess;
import com.callavo.onyxxDriver.learn.BOnyxxDriverDeviceDiscoveryLeaf;
import com.callavo.onyxxDriver.learn.BOnyxxDriverDeviceDiscoveryPreferences;
import com.tridium.ndriver.BNNetwork;
import com.tridium.ndriver.discover.BINDiscoveryHost;
import com.tridium.ndriver.discover.BINDiscoveryObject;
import com.tridium.ndriver.discover.BNDiscoveryJob;
import com.tridium.ndriver.discover.BNDiscoveryPreferences;
import com.tridium.ndriver.poll.BNPollScheduler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.baja.driver.BDevice;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.file.BIFile;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Driver network for Onyxx devices that sit behind a shared CAN interface. Device presence is read
 * from per-device directories under networkPath, and bus commands are sent by running cansend and
 * ifconfig as shell commands.
 */
public class BOnyxxNetwork
  extends BNNetwork
  implements BINDiscoveryHost {
	
	////////////////////////////////////////////////////////////////
	// Property "monitor"
	////////////////////////////////////////////////////////////////
	/**
	 * Slot for the {@code monitor} property.
	 * @see #getMonitor
	 * @see #setMonitor
	 */
	public static final Property monitor = newProperty(0, new BOnyxxPingMonitor(), null);
	/**
	 * Get the {@code monitor} property.
	 * @see #monitor
	 */
	public BPingMonitor getMonitor() { return (BPingMonitor)get(monitor); }
	/**
	 * Set the {@code monitor} property.
	 * @see #monitor
	 */
	public void setMonitor(BPingMonitor v) { set(monitor, v, null); }
	
	////////////////////////////////////////////////////////////////
	// Property "failSafe"
	////////////////////////////////////////////////////////////////
	/**
	 * Slot for the {@code failSafe} property.
	 * @see #getFailSafe
	 * @see #setFailSafe
	 */
	public static final Property failSafe = newProperty(Flags.HIDDEN, true, BFacets.makeBoolean("enabled", "disabled"));
	/**
	 * Get the {@code failSafe} property.
	 * @see #failSafe
	 */
	public boolean getFailSafe() { return getBoolean(failSafe); }
	/**
	 * Set the {@code failSafe} property.
	 * @see #failSafe
	 */
	public void setFailSafe(boolean v) { setBoolean(failSafe, v, null); }
	
	////////////////////////////////////////////////////////////////
	// Property "pollScheduler"
	////////////////////////////////////////////////////////////////
	/**
	 * Slot for the {@code pollScheduler} property.
	 * @see #getPollScheduler
	 * @see #setPollScheduler
	 */
	public static final Property pollScheduler = newProperty(0, new BOnyxxPollScheduler(), null);
	/**
	 * Get the {@code pollScheduler} property.
	 * @see #pollScheduler
	 */
	public BNPollScheduler getPollScheduler() { return (BNPollScheduler)get(pollScheduler); }
	/**
	 * Set the {@code pollScheduler} property.
	 * @see #pollScheduler
	 */
	public void setPollScheduler(BNPollScheduler v) { set(pollScheduler, v, null); }
	
	////////////////////////////////////////////////////////////////
	// Property "collisionArbitrationFeatures"
	////////////////////////////////////////////////////////////////
	/**
	 * Slot for the {@code collisionArbitrationFeatures} property.
	 * @see #getCollisionArbitrationFeatures
	 * @see #setCollisionArbitrationFeatures
	 */
	public static final Property collisionArbitrationFeatures = newProperty(0, new BOnyxxCollisionArbitrationFeatures(), null);
	/**
	 * Get the {@code collisionArbitrationFeatures} property.
	 * @see #collisionArbitrationFeatures
	 */
	public BOnyxxCollisionArbitrationFeatures getCollisionArbitrationFeatures() { return (BOnyxxCollisionArbitrationFeatures)get(collisionArbitrationFeatures); }
	/**
	 * Set the {@code collisionArbitrationFeatures} property.
	 * @see #collisionArbitrationFeatures
	 */
	public void setCollisionArbitrationFeatures(BOnyxxCollisionArbitrationFeatures v) { set(collisionArbitrationFeatures, v, null); }

	////////////////////////////////////////////////////////////////
	// Property "discoveryPreferences"
	////////////////////////////////////////////////////////////////
	/**
	 * Slot for the {@code discoveryPreferences} property.
	 * @see #getDiscoveryPreferences
	 * @see #setDiscoveryPreferences
	 */
	public static final Property discoveryPreferences = newProperty(Flags.HIDDEN, new BOnyxxDriverDeviceDiscoveryPreferences(), null);
	/**
	 * Get the {@code discoveryPreferences} property.
	 * @see #discoveryPreferences
	 */
	public BNDiscoveryPreferences getDiscoveryPreferences() { return (BNDiscoveryPreferences)get(discoveryPreferences); }
	/**
	 * Set the {@code discoveryPreferences} property.
	 * @see #discoveryPreferences
	 */
	public void setDiscoveryPreferences(BNDiscoveryPreferences v) { set(discoveryPreferences, v, null); }

	////////////////////////////////////////////////////////////////
	// Property "networkPath"
	////////////////////////////////////////////////////////////////
	/**
	 * Slot for the {@code networkPath} property.
	 * @see #getNetworkPath
	 * @see #setNetworkPath
	 */
	public static final Property networkPath = newProperty(0, "/mnt/ocanfs/", null);
	/**
	 * Get the {@code networkPath} property.
	 * @see #networkPath
	 */
	public String getNetworkPath() { return getString(networkPath); }
	/**
	 * Set the {@code networkPath} property.
	 * @see #networkPath
	 */
	public void setNetworkPath(String v) { setString(networkPath, v, null); }
	
	////////////////////////////////////////////////////////////////
	// Property "oversampleTuning"
	////////////////////////////////////////////////////////////////
	/**
	 * Slot for the {@code oversampleTuning} property.
	 * @see #getOversampleTuning
	 * @see #setOversampleTuning
	 */
	public static final Property oversampleTuning = newProperty(0, 0xff, BFacets.make("min", BInteger.make(0x5), "max", BInteger.make(0xff)));
	/**
	 * Get the {@code oversampleTuning} property.
	 * @see #oversampleTuning
	 */
	public int getOversampleTuning() { return getInt(oversampleTuning); }
	/**
	 * Set the {@code oversampleTuning} property.
	 * @see #oversampleTuning
	 */
	public void setOversampleTuning(int v) { setInt(oversampleTuning, v, null); }

	////////////////////////////////////////////////////////////////
	// Property "firmwareVersion"
	////////////////////////////////////////////////////////////////
	/**
	 * Slot for the {@code firmwareVersion} property.
	 * This is the firmware version read from the platform/version
	 * file under the network path.  The version is in the X.Y.Z
	 * format.
	 * @see #getFirmwareVersion
	 * @see #setFirmwareVersion
	 */
	public static final Property firmwareVersion = newProperty(Flags.READONLY, "0.0.0", null);
	/**
	 * Get the {@code firmwareVersion} property.
	 * @see #firmwareVersion
	 */
	public String getFirmwareVersion() { return getString(firmwareVersion); }
	/**
	 * Set the {@code firmwareVersion} property.
	 * @see #firmwareVersion
	 */
	public void setFirmwareVersion(String v) { setString(firmwareVersion, v, null); }
	
	//////////////////////////////////////////////////////////////
	// Action "submitDiscoveryJob"
	//////////////////////////////////////////////////////////////
	
	/**
	 * Slot for the {@code submitDiscoveryJob} action.
	 * @see #submitDiscoveryJob(BNDiscoveryPreferences dp)
	 */
	public static final Action submitDiscoveryJob = newAction(Flags.HIDDEN, new BOnyxxDriverDeviceDiscoveryPreferences(), null);
	
	/**
	 * Invoke the {@code submitDiscoveryJob} action.
	 * @see #submitDiscoveryJob
	 */
	public BOrd submitDiscoveryJob(BNDiscoveryPreferences dp) { return (BOrd)invoke(submitDiscoveryJob, dp, null); }
	
	////////////////////////////////////////////////////////////////
	// Action "resetNetwork"
	////////////////////////////////////////////////////////////////
	/**
	 * Slot for the {@code resetNetwork} action.  Takes the CAN
	 * interface down and brings it back up.
	 * @see #resetNetwork()
	 */
	public static final Action resetNetwork = newAction(Flags.HIDDEN , null);
	/**
	 * Invoke the {@code resetNetwork} action.
	 * @see #resetNetwork
	 */
	public void resetNetwork() { invoke(resetNetwork, null, null); }
	
	////////////////////////////////////////////////////////////////
	// Action "runOnyxxUpdates"
	////////////////////////////////////////////////////////////////
	/**
	 * Slot for the {@code runOnyxxUpdates} action.  This disables
	 * the network, writes the update script from the module
	 * resources and runs it.
	 * @see #runOnyxxUpdates()
	 */
	public static final Action runOnyxxUpdates = newAction(Flags.HIDDEN | Flags.ASYNC , null);
	/**
	 * Invoke the {@code runOnyxxUpdates} action.
	 * @see #runOnyxxUpdates
	 */
	public void runOnyxxUpdates() { invoke(runOnyxxUpdates, null, null); }
	
	//////////////////////////////////////////////////////
	// Type
	//////////////////////////////////////////////////////
	
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BOnyxxNetwork.class);
	
	////////////////////////////////////////////////////////////////////
	//	LOGs/LEXICONs initiated
	///////////////////////////////////////////////////////////////////
	/** Onyxx Log Handles used throughout driver **/
	public static Log LOG = Log.getLog(Sys.getModuleForClass(BOnyxxNetwork.class).getModuleName());
	public static Log COMM_LOG = Log.getLog(Sys.getModuleForClass(BOnyxxNetwork.class).getModuleName() + "Comm");
	public static Lexicon LEX = Lexicon.make(BOnyxxNetwork.class);
	
	/** Boolean used in resetNetwork action once invoked **/
	public boolean networkResetIsEnabled;
	
	//////////////////////////////////////////////////////////////////
	//	CAN message parts
	//////////////////////////////////////////////////////////////////
	
	private static final String GLOBAL = "000001";

	private static final String SRV_SPECIAL = "55";

	private static final String ALL_OFF = "1B";
	
	/***********************************************************************************************
	 * Lifecycle Methods
	 ************************************************************************************************/

	public void started() throws Exception {
		// The ping frequency is set to one minute while the fail-safe frame of the stored setting
		// is sent, then set back to ten seconds.
		super.started();

		// set the ping frequency to 60 seconds
		getMonitor().setPingFrequency(BRelTime.makeMinutes(1));

		// turn all devices on, or off, as the fail-safe setting says
		if(getFailSafe()) failSafeDevicesToOn();
		else failSafeDevicesToOff();

		// then back to 10 seconds
		getMonitor().setPingFrequency(BRelTime.makeSeconds(10));

		// The stored oversample tuning is pushed to the devices on every start, because the
		// setting is only sent when it changes or at startup.
		sendOversamplingMessage();

		populateFirmwareVersion();
		
		// If the monitor is already a BOnyxxPingMonitor, startup ends here. Any other monitor is
		// replaced below, and its enabled, alarm and startup-delay settings are copied across.
		if (getMonitor() instanceof BOnyxxPingMonitor) { // Replace an old ping monitor with an Onyxx ping monitor
            return;
		}
		
		BOnyxxPingMonitor pingMonitor = new BOnyxxPingMonitor();
		pingMonitor.setPingEnabled(getMonitor().getPingEnabled());
		pingMonitor.setAlarmOnFailure(getMonitor().getAlarmOnFailure());
		pingMonitor.setStartupAlarmDelay(getMonitor().getStartupAlarmDelay());
		// Ten seconds matches the value that BOnyxxPingMonitor forces in its own changed handler.
		pingMonitor.setPingFrequency(BRelTime.makeSeconds(10));
		setMonitor(pingMonitor);
		String msg = "Old Ping Monitor found.  Updating to new Onyxx Ping Monitor.";
		LOG.trace(msg);
	}

	public void atSteadyState() throws Exception{
		super.atSteadyState();
		// Reset of the CAN interface stays possible until doRunOnyxxUpdates clears this flag. The
		// constructor also sets it to true.
		networkResetIsEnabled = true;
	}

	public void changed(Property property, Context context){
		// Changes made while the network is not running or while decoding are ignored, so loading
		// a station does not send CAN frames.
		if (!isRunning() || context == Context.decoding) return;
		if(property == networkPath){
			// Check the ends of the network path.

			if(!getNetworkPath().endsWith("/")){
				// Calling setNetworkPath here fires changed again. The second pass sees the
				// trailing slash and goes straight on to the directory check.
				setNetworkPath( getNetworkPath() + "/");
			}

			// check that path is valid

			File test = new File(getNetworkPath());
			if(!test.exists() || !test.isDirectory()){

				String msg = "Network path " + (test.exists() ? "is not a directory" : "does not exist");

				// The path is kept even when it fails this check. The check only marks the network
				// as config-failed, until a valid path is set.
				configFail(msg);
			} else {
				configOk();
			}
		}


		if(property == enabled){
			// Start and shutdown poll event if enabled changes
			if(getEnabled()){
				// When enabled, arbitration is turned on before polling resumes. When disabled,
				// polling stops first, then arbitration, and then the all-off frame goes out.
				getCollisionArbitrationFeatures().setEnabled(true);
				getPollScheduler().setPollEnabled(true);
			} else {
				getPollScheduler().setPollEnabled(false);
				getCollisionArbitrationFeatures().setEnabled(false);
				sendAllOff();
			}
		}

		if(property == failSafe){
			// bring all devices on if failsafe is turned on
			if(getFailSafe()){
				failSafeDevicesToOn();
			} else {
				failSafeDevicesToOff();
			}
		}

		if(property == oversampleTuning){
			// alter all devices directly using a CAN message
			sendOversamplingMessage();
		}
	}

	public void stopped() throws Exception {
		// The all-off frame is sent while the network is still running, before the parent stop
		// runs.
		sendAllOff();
		super.stopped();
	}

	/**
	 * This cast assumes every child device is a BOnyxxDevice. System.arraycopy throws
	 * ArrayStoreException if a child of another type is present.
	 */
	public BOnyxxDevice[] getOnyxxDevices(){
		BDevice[] dev = getDevices();
		BOnyxxDevice[] newDev = new BOnyxxDevice[dev.length];
		System.arraycopy(dev, 0, newDev, 0, dev.length);
		return newDev;
	}

	/**
	 * A device is a duplicate when another device has the same device path. The id argument is not
	 * read. A duplicate is disabled and config-failed, so configOk is skipped for it.
	 */
	private final boolean isDupDevice(BOnyxxDevice dev, String id){
		boolean isDup = false;
		BOnyxxDevice[] devices = getOnyxxDevices();
		for(int i = 0; i < devices.length; i++){
			if (devices[i] == dev) continue;  //do not compare to itself
			if (devices[i].getDevicePath().equals( dev.getDevicePath())){
				isDup = true;
				break;
			}
		}

		if (isDup){
			dev.setEnabled(false);
			dev.configFail("duplicate device: Device Paths must be unique.");
			return true;
		}
		return false;
	}

	public void deviceChanged(BOnyxxDevice dev){
		LOG.trace("device was changed for " + dev.getName());
		if (!isDupDevice(dev, dev.getDevicePath()))
			dev.configOk();
	}

	public void deviceAdded(BOnyxxDevice dev){
		LOG.trace("device " + dev.getName() + " was added.");
		if (!isDupDevice(dev, dev.getDevicePath()))
			dev.configOk();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//	Discover Devices on Network
	////////////////////////////////////////////////////////////////////////////////////////////////

	/** The network displayName */
	public String getNetworkName()                            { return  "OnyxxDeviceNetwork";       }

	/** The folder to place discovered device objects into */
	public Type getDeviceFolderType()                         { return BOnyxxDeviceFolder.TYPE;       }

	/** The device objects */
	public Type getDeviceType()                               { return BOnyxxDevice.TYPE;             }

	/** All Onyxx Network Directories are prefixed with "onyxx_" */
	public BINDiscoveryObject[] getDiscoveryObjects(BNDiscoveryPreferences prefs) throws Exception {

		// Returns null when the job is cancelled or when networkPath is not a directory. Otherwise
		// it returns one leaf for each live onyxx_ directory.
		if (prefs.getJob().isCanceled()) return null;
		ArrayList list = new ArrayList();
		File dir = new File(getNetworkPath());
		if(dir.exists() && dir.isDirectory()){

			String[] dirList = dir.list();
			for(int i = 0;  i < dirList.length; i++){

				// Only look in directories with prefix "onyxx_" that do not end in "0000"

				if (!dirList[i].startsWith("onyxx_") ||
						dirList[i].endsWith("0000")) continue;

				// networkPath already ends in "/", so this path contains a double slash, which the
				// file system accepts.
				String path = getNetworkPath() + '/' + dirList[i];

				File test = new File(path);
				if(!test.isDirectory()) continue;
				//skip directories without a ping file or with a ping value over 60 seconds
				
				long pingFileAge = readPingFile(path);
				// -1 means there is no ping_status file. A value above 60000 means the file is
				// stale or could not be read, because readPingFile returns 60001 in that case.
				if(pingFileAge == -1) continue;
				
				if(pingFileAge > 60000L) continue;

					// otherwise it can be added to the discovery list...
					BOnyxxDriverDeviceDiscoveryLeaf dl = new BOnyxxDriverDeviceDiscoveryLeaf();
					
					// The directory whose six-character suffix matches the host id is labelled as
					// the local device.
					if(parseHostID().equals(parseDirectoryID(dirList[i]))){
						dl.setDeviceName(dirList[i] + " ( local device )");
					}else{
						dl.setDeviceName(dirList[i]);
					}
				list.add(dl);
			}
		} else {
			String msg =  "The Net Path has not been set!!  Cannot discover devices.";
			LOG.trace(msg);
			return null;
		}
		
		BINDiscoveryObject[] nol = new BINDiscoveryObject[list.size()];
		list.toArray(nol);
		return nol;
	}
	
	/**
	 * Takes the last seven characters of the host id and drops any dash. For example, "...ab-cdef"
	 * becomes "abcdef", which is compared with the last six characters of a directory name. Host
	 * ids shorter than seven characters throw.
	 */
	public String parseHostID(){
		String id = Sys.getHostId();

		char[] ch = id.substring(id.length()-7).toCharArray();
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < ch.length; i++){
			if(ch[i] != '-')
				sb.append(ch[i]);
		}

		return sb.toString();
	}

	 public String parseDirectoryID(String name){
		// Throws for names shorter than six characters. Callers only pass names that start with
		// "onyxx_".
		return name.substring(name.length() - 6);
	}
	
	private final long readPingFile(String path){
		BufferedReader reader = null;
		// The default of 60001 is just over the 60000 cutoff, so a read or parse error hides the
		// device instead of showing it.
		long out = 60001L; //do not show devices whose ping status cannot be read
		try{
			File f = new File(path, "ping_status");
			if(f.exists()){

				reader=new BufferedReader(new FileReader(f));

				String line = reader.readLine().trim();  

				//take the value after the comma
				line = line.substring(line.indexOf(",") + 1);
				// Takes the number after the first comma. With no comma, indexOf returns -1 and
				// the whole line is parsed. For example, "x,1234" gives 1234.
				out = Long.parseLong(line);

			} else {

				LOG.trace("Ping File not found in discovery");
				return -1;
			}

		}catch(Exception e){

			COMM_LOG.trace("Ping status read error", e);

		} finally {
			try{
				if (reader != null){
					reader.close();
				}
			}catch(IOException ioe){
				COMM_LOG.trace("Read ping_status errored during its close method", ioe);
			}
		}
		return out;
	}

	public BOrd doSubmitDiscoveryJob(BNDiscoveryPreferences prefs){

		// A copy is stored as the network's remembered preferences, while the job receives the
		// instance that was passed in.
		setDiscoveryPreferences((BOnyxxDriverDeviceDiscoveryPreferences)prefs.newCopy());
		BNDiscoveryJob job = new BNDiscoveryJob(this);
		job.setDiscoveryPreferences(prefs);
		return job.submit(null);
	}

	/*------------------------------------------------------------------
	Runtime Methods
	------------------------------------------------------------------*/

	public void doPing(){

		// 0 means there are no devices, 1 means at least one device answers, and 2 means all
		// devices are down after one reset attempt.
		int netStat = getNetworkStatus();

		if(netStat == 0){
			String msg = "NO ONYXX DEVICES!!  Minimum of 1 device needed.  Do discovery and add local device.";
			pingFail(msg);
			COMM_LOG.trace("Network Level Ping... No Onyxx Devices in Database");

		} else if(netStat == 2){

			String msg = "All Onyxx devices are down!!";
			pingFail(msg);
			COMM_LOG.trace("Network Level Ping... Onyxx Network is down");

		} else {

			COMM_LOG.trace("Network Level Ping... Onyxx Network is up");
			this.setStatus(BStatus.ok);
			pingOk();

		}

		// The firmware version is refreshed on every ping, whatever the network status.
		populateFirmwareVersion();

		COMM_LOG.trace("Firmware Version Property has be updated");
	}


	public int getNetworkStatus(){

		int noDevices = 0;
		int up = 1;
		int down = 2;

		int status = down;
		BOnyxxDevice[] devs = getOnyxxDevices();    	

		if(devs.length == 0){

			return noDevices;

		} else {

			for(int i = 0; i < devs.length; i++){

				// the network is up if any device pings (-1: no usable ping file, no answer)
				long ping = devs[i].readPingFile();
				if(ping >= 0 && ping < devs[i].getPingMax()){
					status = up;
					COMM_LOG.trace("Onyxx Network Check:  Network is up.");
					break;
				}
			}

		}

		// reset the CAN interface if the network is down
		if(status == down){

			COMM_LOG.trace("Onyxx Network Check:  Network is down.");
			// The CAN interface is reset once, then the devices are checked again. If the reset is
			// disabled, this second check simply repeats the first.
			doResetNetwork();

			for(int i = 0; i < devs.length; i++){

				long ping = devs[i].readPingFile();
				if(ping >= 0 && ping < devs[i].getPingMax()){

					// Device is pinging now, fix works
					status = up;
					COMM_LOG.trace("OnyxxNetwork Hang, Graceful reset executed and fixed issue");
					break;

				}
			}
		}

		return status;
	}

	/* Takes the CAN interface down and brings it back up */
	public void doResetNetwork() {
		if(!networkResetIsEnabled) return;
		try{

			runCommand("ifconfig can0 down");
			// Each ifconfig step is followed by a one-second pause, so a reset blocks the caller
			// for about two seconds.
			sleepTime(1000);
			runCommand("ifconfig can0 up");
			sleepTime(1000);

		} catch(Exception e){
			COMM_LOG.trace("Error when running doResetNetwork", e);
		}
	}

	public void runCommand(String command) {
		try {
			// exec splits the command on whitespace and no shell is involved. Redirection and "&"
			// are passed as plain arguments to the program.
			Process process = Runtime.getRuntime().exec(command);
			process.waitFor();
		} catch (Exception e) {
			COMM_LOG.trace("Error when running the command: " + command);
		}
		// This line is logged even when the command failed.
		COMM_LOG.trace("Executed Linux command: " + command);
	}

	/**
	 * Turns OnyxxDeviceNetwork off, writes the update script
	 * from the module resources and runs it.
	 */
	public void doRunOnyxxUpdates(){

		final String script = "OnyxxUpdate.bash";
		final String srcDir = "/root/upgrade";

		try {

			// prevent network resets while updating
			networkResetIsEnabled = false;
			// Disabling the network goes through changed(), which stops polling and sends all-off
			// before the script runs.
			setEnabled(false);

			runCommand("rm -r " + srcDir);
			sleepTime(250);
			runCommand("mkdir " + srcDir);
			sleepTime(250);
			runCommand("touch " + srcDir + '/' + script);
			sleepTime(250);
			runCommand("chmod 777 " + srcDir + '/' + script);
			sleepTime(250);

			transferZipToFile((BIFile)BOrd.make("module://onyxxDriver/resources/" + script).resolve(this).get(), srcDir + '/' + script);

			// run in the background: started, not waited for
			Runtime.getRuntime().exec(new String[] { "/bin/bash", srcDir + '/' + script });

		} catch(Exception e){
			COMM_LOG.trace("UpdateFirmware Action Failed:  ", e);
		}
	}

	private final void transferZipToFile(BIFile f, String dir){
		BufferedReader reader = null;

		FileOutputStream fot = null;

		try {
			reader = new BufferedReader(new InputStreamReader(f.getInputStream()));
			fot = new FileOutputStream(dir);

			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fot));

			String line;

			while ((line = reader.readLine()) != null){
				// The file is copied line by line as text, and every line ending becomes '\n'.
				writer.write(line + '\n');
			}
			writer.close();

		} catch (IOException e) {
			COMM_LOG.trace("Error transfering Onyxx Upgrade file:  ", e);
		} finally {
			try{
				if (reader != null) reader.close();
				if (fot != null) fot.close();
			}catch(IOException ioe){
				//Do nothing
			}
		}
	}

	private final void openUpdateLogFrame(){
		File RTSupdateLog = new File("/root/UpdateLog.txt");

		DisplayLogFile logFrame = new DisplayLogFile();

		long bytesWritten = RTSupdateLog.length();

		sleepTime(3000);
	}

	private final void failSafeDevicesToOn(){
		try{

			runCommand("cansend can0 00000001#55aa2101");

		} catch(Exception e){
			COMM_LOG.trace("Error when running doResetNetwork", e);
		}
	}

	private final void failSafeDevicesToOff(){
		try{

			runCommand("cansend can0 00000001#55aa2100");

		} catch(Exception e){
			COMM_LOG.trace("Error when running doResetNetwork", e);
		}
	}

	public void sleepTime(int time){
		try{
			Thread.sleep(time);
		}catch(Exception e){
			//Do nothing
		}
	}

	public void sendOversamplingMessage(){
		String glob = "000001";  //id of device that will respond to message
		String head = "04";
		String taButton = "18";
		String val="";

		// Pads to two hex digits. For example, 5 becomes "05" and 255 becomes "ff", so the frame
		// data is "0418ff".
		if(getOversampleTuning() < 0x10) val += "0" + Integer.toHexString(getOversampleTuning());
		else val = Integer.toHexString(getOversampleTuning());

		// The frame id is "00" plus glob, giving eight hex digits: 00000001.
		String msg = "cansend can0 00" + glob + '#' + head + taButton + val;

		runCommand(msg);
	}

	private final void populateFirmwareVersion(){
		String ver = "";

		try{
			ver = OnyxxFileAccess.FileIO(getNetworkPath() + "platform/", "version", "", false);
		} catch(Exception e){
			// If the version file cannot be read, "0.0.9" is recorded instead of the "0.0.0"
			// default.
			ver = "0.0.9";
		} finally {
			setFirmwareVersion(ver);
		}
	}

	public long numericConvertFirmwareVersion(String ver){
		String[] num = new String[3];

		StringTokenizer tok = new StringTokenizer(ver, ".");
		for(int i = 0; i < num.length; i++){
			num[i] = tok.nextToken();

			// Each part shorter than 10 is padded to two digits and the joined digits are read as
			// hex. For example, "1.2.3" becomes "010203", which is 0x010203 = 66051. The version
			// needs at least three parts or nextToken throws.
			if(Integer.parseInt(num[i]) < 10){
				num[i] = '0'+num[i];
			}
		}
		return Long.parseLong(num[0]+num[1]+num[2], 16);
	}

	/** Sends the all off message twice, 500 ms apart */
	private final void sendAllOff(){
		String head = "cansend can0 00";
		// This builds "cansend can0 00000001#551B".
		String msg = head + GLOBAL + '#' + SRV_SPECIAL + ALL_OFF;

		runCommand(msg);

		// The frame is sent twice, 500 ms apart.
		sleepTime(500);

		runCommand(msg);
	}

	private void initFields(){
	    networkResetIsEnabled = true;
	}
	public BOnyxxNetwork(){
	    initFields();
	}
	
}
