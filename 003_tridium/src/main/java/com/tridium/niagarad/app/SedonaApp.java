/*
 * Represents a Sedona VM app whose launch starts no process here; the daemon learns the VM's UDP
 * endpoint and state through callbacks. The constructor registers with SedonaUdp to get a daemon
 * key. setSvmPort records the VM's packed IPv4 address and port and opens a fresh datagram socket,
 * after which isAcceptingMessages is true. notify collects sox and web values between the app's
 * starting and running notices and hands them to notifyRunning. Before launch, prepareForLaunch
 * swaps staged files into place under the app's directory.
 */
package com.tridium.niagarad.app;

import com.tridium.niagarad.SedonaUdp;
import com.tridium.niagarad.log.FilteredLog;
import com.tridium.niagarad.log.MessageBundle;
import com.tridium.niagarad.util.KeyedList;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 *  Models a Sedona station application.
 */
public class SedonaApp extends App
{

  //////////////////////////////////////////////////////////////////
  //
  // Construction
  //
  //////////////////////////////////////////////////////////////////

  public SedonaApp(String appName, AppRegistry registry, FilteredLog filter)
  {
    super(appName, registry, filter);

    this.status = 0;
    this.svmPort = -1;
    this.svmAddr = -1;
    this.daemonKey = SedonaUdp.getInstance().createKey(this);
    this.notifyData = null;
  }

  public int getSvmPort()
  {
    return svmPort;
  }

  /**
   * Closes any earlier socket before opening a new one on an ephemeral local port; a failure to
   * create it is only logged.
   */
  public void setSvmPort(int address, int port)
  {
    svmPort = port;
    svmAddr = address;

    if (svmSock != null)
    {
      svmSock.close();
    }

    try
    {
      svmSock = new DatagramSocket();
    }
    catch (SocketException e)
    {
      filter.error("sedona: cannot create IPv4 svm socket: " + e.getMessage());
    }
  }

  public String getDaemonKey()
  {
    return daemonKey;
  }

  /**
   * Between app=starting and app=running, sox and web values accumulate in a fresh list. They are
   * dropped when no starting notice came first, and a running notice without one passes null to
   * notifyRunning. Keys are compared ignoring case.
   */
  public void notify(String key, String value)
  {
    if (key.equalsIgnoreCase("app"))
    {
      if (value.equalsIgnoreCase("starting"))
      {
        notifyData = new KeyedList();
      }
      else if (value.equalsIgnoreCase("running"))
      {
        notifyRunning(notifyData);
        notifyData = null;
      }
    }
    else if (key.equalsIgnoreCase("sox"))
    {
      if (notifyData != null)
      {
        notifyData.add(key, value);
      }
    }
    else if (key.equalsIgnoreCase("web"))
    {
      if (notifyData != null)
      {
        notifyData.add(key, value);
      }
    }
  }


  //////////////////////////////////////////////////////////////////
  //
  // Support Methods
  //
  //////////////////////////////////////////////////////////////////

  public String getAppType()
  {
    return "sedona";
  }

  public void sendMessage(String msg)
  {
    byte[] ip = new byte[4];

    // java sign bit is a pain...
    ip[0] = (byte)(svmAddr >>> 24);
    // Unpacks the int address high byte first, e.g. 0xC0A80001 yields 192.168.0.1.
    ip[1] = (byte)((svmAddr >> 16) & 0xFF);
    ip[2] = (byte)((svmAddr >> 8)  & 0xFF);
    ip[3] = (byte)(svmAddr & 0xFF);

    InetSocketAddress dest = null;
    InetAddress inet = null;

    try
    {
      inet = InetAddress.getByAddress(ip);
      dest = new InetSocketAddress(inet, svmPort);
    }
    // before hello the port is -1, out of range: the check below then reports the message
    catch (UnknownHostException | IllegalArgumentException e) { }

    if (!isAcceptingMessages())
    {
      MessageBundle messageBundle = new MessageBundle("platform",
        "Sedona.notAcceptingMessages",
        appName,
        "sedona: attempted to send a message to the sedona app " +
        appName + ", which is not accepting messages\n");

      filter.error(messageBundle);
    }
  }

  public boolean isAcceptingMessages()
  {
    // svmPort starts at -1 and only setSvmPort changes it.
    return svmPort != -1;
  }

  protected boolean prepareForLaunch()
  {
    // process any staged files in the sedona app dir and its children
    String appDirName = registry.getAppsDirPath() + File.separatorChar + appName;

    // Staged files are looked up under the registry's apps directory joined with the app name.
    return SedonaStageUtil.processStagedFiles(appDirName);
  }

  protected boolean launch()
  {
    return true;
  }

  protected boolean allowRestart()
  {
    return true;
  }

  protected boolean isRecoverableError(int aStatus)
  {
    // Exit statuses of 0 or below, or above 99, count as recoverable; e.g. -1 and 150 do, 3 does
    // not.
    return (aStatus <= 0 || aStatus > 99);
  }

  public void generateStackDump()
  {
  }

  private static class SedonaStageUtil
  {
    /**
     * Returns false when the directory is missing, or on the first delete or rename that fails,
     * leaving later files untouched. Subdirectories whose names start with a dot are skipped.
     */
    public static boolean processStagedFiles(String path)
    {
      File f = new File(path);

      if (!f.exists())
      {
        return false;
      }

      File[] listing = f.listFiles();
      String name;
      File file = null;

      for (int i = 0; i < listing.length; ++i)
      {
        file = listing[i];

        if (file.isDirectory())
        {
          if (!file.getName().startsWith("."))
          {
            // recursively process directories
            processStagedFiles(file.getPath());
          }
        }
        else
        {
          name = file.getName();
          int len = name.length();

          // len > 6 requires a name before the six-character .stage suffix. For example,
          // config.sab.stage replaces config.sab, and the old file is deleted first because
          // renameTo may not overwrite an existing file.
          if (len > 6 && (name.endsWith(".stage")))
          {
            // we have a file that we need to swap in
            int stageIdx = file.getPath().lastIndexOf(".stage");
            String newName =
              file.getPath().substring(0, stageIdx);
            File swapFile =
              new File(newName);

            if (swapFile.exists())
            {
              if (!swapFile.delete())
              {
                // failed to delete file
                return false;
              }
            }

            if (!file.renameTo(swapFile))
            {
              // failed to move file
              return false;
            }
          }

          // Leftover .writing files are deleted rather than swapped in.
          if (len > 8 && name.endsWith(".writing"))
          {
            if (!file.delete())
            {
              return false;
            }
          }
        }
      }

      return true;
    }
  }

  protected KeyedList notifyData = null;
  protected String daemonKey = null;
  protected int svmPort;
  protected int svmAddr;
  protected DatagramSocket svmSock;
}
