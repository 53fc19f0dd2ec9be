/*
 * Runs a UDP control endpoint that lets Sedona VM processes send commands to the daemon. start()
 * binds an ephemeral local port and launches a thread that loops forever in run(), receiving
 * datagrams and handing each one to process(). A datagram is accepted only if it begins with a key
 * made by createKey for a SedonaApp. The command after the key then selects hello, notify, restart
 * or reboot handling on that app or on the daemon.
 */
package com.tridium.niagarad;

import com.tridium.niagarad.app.AppRegistry;
import com.tridium.niagarad.app.SedonaApp;
import com.tridium.niagarad.log.FilteredLog;
import com.tridium.niagarad.util.ByteArrayUtil;
import com.tridium.niagarad.util.TextUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.HashMap;

public class SedonaUdp
{

	public static SedonaUdp
	create(AppRegistry sedonaRegistry)
	{
		// Replaces any earlier instance; getInstance returns null until this has been called.
		INSTANCE = new SedonaUdp(sedonaRegistry);
		return INSTANCE;
	}

	public static SedonaUdp
	getInstance()
	{
		return INSTANCE;
	}

	public String
	createKey(SedonaApp app)
	{
		SecureRandom rand = new SecureRandom();
		// The key is a fixed prefix followed by two random longs, so it is hard to guess; it maps
		// back to the app it was created for.
		String key = "foobar" + rand.nextLong() + rand.nextLong();

		// The lock is needed because the receiver thread reads svmKeys in process() while other
		// threads add and remove keys.
		synchronized (svmKeys) { svmKeys.put(key, app); }
		return key;
	}

	public void
	destroyKey(String key)
	{
		synchronized (svmKeys) { svmKeys.remove(key); }
	}

	public int
	getDaemonPort()
	{
		return daemonPort;
	}

	public String
	getDaemonPortStr()
	{
		return daemonPortStr;
	}

	public int
	start()
	{
		try
		{
			// created unbound so that the bind below can succeed
			daemonSock = new DatagramSocket((SocketAddress)null);
		}
		catch (SocketException ex)
		{
			filter.error("sedonaUdp: unable to create socket\n");
			daemonSock = null;
			return -1;
		}
		try
		{
			// bind(null) lets the system choose a free port and a local address, which is why the
			// port is read back afterwards.
			daemonSock.bind(null);
		}
		catch (SocketException ex)
		{
			filter.error("sedonaUdp: unable to bind to socket\n");
			daemonSock = null;
			return -1;
		}
		daemonPort = daemonSock.getLocalPort();
		filter.message("sedonaUdp: bound to port " + daemonPort + "\n");
		daemonPortStr = String.valueOf(daemonPort);

		udpThread = new SedonaUdpThread(this);
		udpThread.start();
    filter.trace("niagarad: sedonaUdp thread started [tid = " + udpThread.getId() + "]\n");
		return 0;
	}

	public int
	stop()
	{
		return 0;
	}

	public void
	run()
	{
		do
		{
			// A new 256-byte buffer per datagram; anything longer is truncated.
			byte buf[] = new byte[256];
			DatagramPacket packet = new DatagramPacket(buf, 256);
			try
			{
				daemonSock.receive(packet);
			}
		  catch (IOException ioe)
		  {
		    filter.warning("sedonaUdp: receive error " + ioe.getMessage());
				continue;
		  }
			int addr = ByteArrayUtil.readInt(packet.getAddress().getAddress(), 0);
		  // The whole buffer is decoded, not just the bytes received, so trailing zero bytes
		  // become NUL characters; process cuts the command at the first NUL after the key to drop
		  // them.
		  process(new String(packet.getData()), new String(packet.getData()).length(), addr, packet.getPort());
		}
		while (true);
	}

	private static SedonaUdp INSTANCE = null;

	private
	SedonaUdp(AppRegistry sedonaRegistry)
	{
	  this.sedonaRegistry = sedonaRegistry;
	  svmKeys = new HashMap();
	  filter = NiagaraDaemon.filterBundle.get("sedonaUdp");
	}

	private int
	process(String message, int
	bytesRead, int addr, int port)
	{
		SedonaApp app = null;
		String key = null;
		String rawMsg = null;
		// the message is the key, a NUL, then the command
		int sep = message.indexOf('\0');
		if (sep < 0)
		{
			filter.warning("sedonaUdp::Malformed message");
			return -1;
		}
		// For example "k1\0notify a=b\0\0…" gives key "k1" and rawMsg "notify a=b", which splits
		// to tokens ["notify","a=b"] and calls app.notify("a","b").
		key = message.substring(0, sep);
		rawMsg = message.substring(sep + 1);
		int end = rawMsg.indexOf('\0');
		if (end >= 0)
			rawMsg = rawMsg.substring(0, end);
		synchronized (svmKeys) { app = (SedonaApp)svmKeys.get(key); }
		if (app == null)
		{
			filter.warning("sedonaUdp::Invalid key " + message);
			return -1;
		}
		filter.message("sedonaUdp received " + key + " " + rawMsg);
		String tokens[] = TextUtil.split(rawMsg, ' ');
		if (tokens == null || tokens.length == 0)
			return -1;
		// hello records the sender's address and port on the app; commands matching none of these
		// four words are ignored and still return 0.
		if (tokens[0].equalsIgnoreCase("hello"))
			app.setSvmPort(addr, port);
		else
		if (tokens[0].equalsIgnoreCase("notify"))
		{
			if (tokens.length < 2)
			{
				filter.warning("sedonaUdp::Malformed notify " + rawMsg);
				return -1;
			}
			String nvPair[] = TextUtil.split(tokens[1], '=');
			if (nvPair == null || nvPair.length < 2)
			{
				filter.warning("sedonaUdp::Malformed notify " + rawMsg);
				return -1;
			}
			app.notify(nvPair[0], nvPair[1]);
		} else
		if (tokens[0].equalsIgnoreCase("restart"))
		{
			filter.message("svm requested restart");
			// restart stops the owning app with argument 1; reboot below goes to the daemon
			// instance instead.
			app.stop(1);
		} else
		if (tokens[0].equalsIgnoreCase("reboot"))
		{
			filter.message("svm requested reboot");
			NiagaraDaemon.getInstance().reboot(true);
		}
		return 0;
	}

	private DatagramSocket daemonSock;
	private int daemonPort;
	private String daemonPortStr;
	private AppRegistry sedonaRegistry;
	private HashMap svmKeys;
	private SedonaUdpThread udpThread;
	private FilteredLog filter;

  private static class SedonaUdpThread extends Thread
  {
    public SedonaUdpThread( SedonaUdp sedonaUdp)
    {
      // A named thread whose only job is to call the receive loop, which never returns.
      super("Niagarad:SedonaUdp" );
      this.sedonaUdp = sedonaUdp;
    }
    public void run()
    {
      this.sedonaUdp.run();
    }

    private final SedonaUdp sedonaUdp;
  }

}
