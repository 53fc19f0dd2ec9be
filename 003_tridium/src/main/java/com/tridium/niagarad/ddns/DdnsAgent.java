/*
 * Runs dynamic DNS updates for the daemon. It finds provider libraries in the bin directory under
 * baja.home, reads and writes the ddns config XML, and sends address updates through a loaded
 * provider. scheduleAddressChange does not send anything itself: it stores the address, client
 * type and due tick in a native shared queue. A background thread started by startAsyncChangeLoop
 * polls that queue and calls doNotifyAddressChange once the due tick passes. startAsyncChangeLoop
 * must run first, because it creates the queue and sets queueCreated, which the scheduling and
 * notify paths check. Success and failure details are kept under statusMonitor, and getStatus
 * reports them as a Baja object graph.
 */
package com.tridium.niagarad.ddns;

import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;
import com.tridium.niagarad.xml.XWriter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DdnsAgent
{
  /**
   * Creates the single agent on the first call; the async loop thread also reaches the agent
   * through here.
   */
  public static DdnsAgent getInstance()
  {
    if( instance == null )
      instance = new DdnsAgent();

    return instance;
  }
  
  public DdnsProvider getProvider( String name )
  {
    DdnsProvider provider = null;

    // The platform file name is built only for the log line; the actual load goes through
    // DdnsProvider.load.
    String sUnmappedLib;
    if( System.getProperty( "os.name" ).toLowerCase().startsWith( "win" ) )
    {
      sUnmappedLib = DdnsAgent.DDNS_LIB_HEAD_PATTERN_WIN + name + DdnsAgent.DDNS_LIB_TAIL_PATTERN_WIN;
      DdnsLogger.log( 0, "checking for provider library " + sUnmappedLib + "..." );
    }
    else
    {
      sUnmappedLib = DdnsAgent.DDNS_LIB_HEAD_PATTERN_UNIX + name + DdnsAgent.DDNS_LIB_TAIL_PATTERN_UNIX;
      DdnsLogger.log( 0, "checking for provider library " + sUnmappedLib + "..." );
    }

    try
    {
      // A missing or unloadable library shows up as UnsatisfiedLinkError, which becomes a null
      // return so callers can skip that provider.
      provider = new DdnsProvider( name );
      provider.load();
    }
    catch( UnsatisfiedLinkError e )
    {
      provider = null;
      DdnsLogger.log( 3, 
          "unable to load provider library: " + name );
    }

    return provider;
  }

  public DdnsProvidersList getProviders()
  {
    DdnsProvidersList list = new DdnsProvidersList();
    DdnsProvider ddnsProvider;

    String bajaHome = System.getProperty( "baja.home" );
    String sBinDir = bajaHome + File.separator + "bin";

    File binDirPath = new File( sBinDir );
    // A missing bin directory gives an empty list rather than an error.
    if( !binDirPath.exists() )
    {
      DdnsLogger.log( 3, "can't open " + sBinDir );
      return list;
    }

    String libHeadPattern = null;
    String libTailPattern = null;
    if( System.getProperty( "os.name" ).toLowerCase().startsWith( "win" ) )
    {
      libHeadPattern = DdnsAgent.DDNS_LIB_HEAD_PATTERN_WIN;
      libTailPattern = DdnsAgent.DDNS_LIB_TAIL_PATTERN_WIN;
    }
    else
    {
      libHeadPattern = DdnsAgent.DDNS_LIB_HEAD_PATTERN_UNIX;
      libTailPattern = DdnsAgent.DDNS_LIB_TAIL_PATTERN_UNIX;
    }

    File[] files = binDirPath.listFiles();
    for( int i = 0; i < files.length; i++ )
    {
      File f = files[i];
      String name = f.getName();
      
      if( name.startsWith( libHeadPattern ) && name.endsWith( libTailPattern ) )
      {
        // Strips the platform prefix and suffix: libddns_foo.so becomes foo on Unix, and
        // ddns_foo.dll becomes foo on Windows.
        String providerName = name.substring( libHeadPattern.length() );
        providerName = providerName.substring( 0, providerName.length() - libTailPattern.length() );

        ddnsProvider = getProvider( providerName );
        if( ddnsProvider != null )
        {
          try
          {
            // Only interface major version 2 with minor 0 or lower passes, so 2.0 is accepted,
            // while 1.x, 3.x and 2.1 are logged and left out.
            if( (ddnsProvider.getIfMajorVersion() == DdnsAgent.DDNS_PROVIDER_IF_MAJOR_VERSION) &&
                (ddnsProvider.getIfMinorVersion() <= DdnsAgent.DDNS_PROVIDER_IF_MINOR_VERSION) )
              list.add( ddnsProvider );
            else
              DdnsLogger.log( 3, "provider " + providerName + " has mismatched version " +
                  ddnsProvider.getIfMajorVersion() + "." + ddnsProvider.getIfMinorVersion() );
          }
          catch( Exception e )
          {
            // Any exception from the native version calls lands here, and the provider is skipped.
            DdnsLogger.log( 3, "provider " + providerName + " has " +
                "does not appear to implement Provider JNI" );
          }
        }
      }
    }

    return list;
  }

  public XElem getConfig()
  {
    XElem config = null;

    String bajaHome = System.getProperty( "baja.home" );
    // The config lives at baja.home/daemon/ddnsconfig.xml; a missing file and a parse error both
    // give null.
    String sConfigFile = bajaHome + File.separator + "daemon" + File.separator + "ddnsconfig.xml";

    File xmlFile = new File( sConfigFile );
    if( xmlFile.exists() )
    {
      try
      {
        XParser parser = XParser.make( xmlFile );
        config = parser.parse();

        // A disabledReason saved by disableAccount is copied into the failure status, so it is
        // still reported by getStatus after a restart.
        String lastFailedReason = config.get( "disabledReason", null );
        if( lastFailedReason != null )
        {
          synchronized( statusMonitor )
          {
            this.lastFailedReason = lastFailedReason;
          }
        }
      }
      catch( Exception e ) { config = null; }
    }

    return config;
  }

  public void setConfig( XElem cfg )
  {
    String bajaHome = System.getProperty( "baja.home" );
    String sConfigFile = bajaHome + File.separator + "daemon" + File.separator + "ddnsconfig.xml";

    File xmlFile = new File( sConfigFile );
    if( xmlFile.exists() )
    {
      try
      {
        xmlFile.createNewFile();
      }
      catch( IOException ex )
      {
        return;
      }
    }

    try
    {
      // The whole element replaces the file contents; on a write failure the method returns
      // without scheduling anything.
      XWriter writer = new XWriter( xmlFile );
      cfg.write( writer );
      writer.flush();
      writer.close();
    }
    catch( IOException e )
    {
      return;
    }

    // Scheduling at the current tick makes the async loop run an ethernet update on a later poll,
    // since the loop fires only once the tick count is past the due tick; the mode checks in
    // scheduleAddressChange still apply.
    long startTime = NiagaraDaemon.getPlatformProvider().getTickCount();

    scheduleAddressChange( DdnsProvider.DDNS_ETHERNET_CLIENT, null, startTime );
  }

  public XElem getStatus()
  {
    XElem objectGraph = new XElem( "bajaObjectGraph" );
    objectGraph.addAttr( "version", "1.0" );

    XElem bogElement = DdnsBogHelper.addBogElement( objectGraph, "status", "t", "d:DdnsStatus", "d=platDdns",
        null, null );

    // All status fields are read under statusMonitor, so the graph is one consistent snapshot with
    // respect to setOk and setFailed.
    synchronized( statusMonitor )
    {
      Date currTime = new Date();
      SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ" );
  
      dateFormat.setTimeZone( TimeZone.getDefault() );
  
      // Success details and the next update time are reported only after at least one successful
      // update.
      if( lastSuccessfulUpdate > 0 )
      {
        DdnsBogHelper.addBogElement( bogElement, "lastSuccessfulUpdate", "tr", "b:AbsTime", "b=baja", 
            dateFormat.format( new Date( lastSuccessfulUpdate ) ), null );
        
        if( lastSuccessfulProvider.length() > 0 )
          DdnsBogHelper.addBogElement( bogElement, "lastSuccessfulProvider", "tr", "b:String", "b=baja", lastSuccessfulProvider, null );
  
        if( lastSuccessfulAddress.length() > 0 )
          DdnsBogHelper.addBogElement( bogElement, "lastSuccessfulAddress", "tr", "b:String", "b=baja", lastSuccessfulAddress, null );
  
        long nextUpdateTicks = 0;
        DdnsQueue ddnsQueue;
        if( queueCreated )
        {
          ddnsQueue = checkQueue0();
          nextUpdateTicks = ddnsQueue.nextUpdateTicks;
        }

        if( nextUpdateTicks > 0 )
        {
          long currTicks = NiagaraDaemon.getPlatformProvider().getTickCount();
          // The tick difference is treated as milliseconds and added to the wall clock. For
          // example, due tick 50000 with current tick 20000 gives a time 30 seconds from now; a
          // due tick that has already passed gives a time in the past.
          long diffMillis = nextUpdateTicks - currTicks;
          
          Date nextUpdateTime = new Date( currTime.getTime() + diffMillis );
          DdnsBogHelper.addBogElement( bogElement, "nextUpdateTime", "tr", "b:AbsTime", "b=baja", 
              dateFormat.format( nextUpdateTime ), null );
        }
      }
  
      if( lastFailedUpdate > 0 )
        DdnsBogHelper.addBogElement( bogElement, "lastFailedUpdate", "tr", "b:AbsTime", "b=baja", dateFormat.format( new Date( lastFailedUpdate ) ), null );
        
      if( lastFailedReason.length() > 0 )
        DdnsBogHelper.addBogElement( bogElement, "lastFailedReason", "tr", "b:String", "b=baja", lastFailedReason, null );
    }

    return objectGraph;
  }

  public void scheduleAddressChange( int clientType, String address, long updateTicks )
  {
    // Without the shared queue there is nowhere to store the change, so it is dropped.
    if( !queueCreated )
    {
      DdnsLogger.log( 3, "unable to schedule change, shared memory not available" );
      return;
    }

    XElem cfg = getConfig();
    if( cfg == null )
      return;

    if( !cfg.name().equals( "ddns" ) )
    {
      DdnsLogger.log( 3, "invalid cfg xml provided in scheduleAddressChange" );
      setFailed( "invalid cfg xml provided in scheduleAddressChange" );
      
      return;
    }

    String mode = cfg.get( "mode", null );
    if( (mode == null) || mode.equals( "disabled" ) )
      return;

    // Ethernet changes are queued only in internet or intranet mode; any other client type is
    // queued in any mode that is not disabled.
    switch( clientType )
    {
      case DdnsProvider.DDNS_ETHERNET_CLIENT:
        if( !mode.equals( "internet" ) && !mode.equals( "intranet" ) )
          return;

      default: break;
    }

    // An empty string means no address. The async loop turns it back into null, and
    // doNotifyAddressChange then passes refresh as true to the provider.
    if( address == null )
      address = "";

    updateQueue0( address, updateTicks, clientType );

    String updateTimeStr = convertTicksToTimeString( updateTicks );
    DdnsLogger.log( 0, "scheduling address change for " + updateTimeStr );
  }

  /**
   * Returns -1 when the update is skipped or cannot start; otherwise it returns the provider's
   * updateAddress result. The refresh flag sent to the provider is true exactly when address is
   * null.
   */
  public int doNotifyAddressChange( int clientType, String address )
  {
    String cleanAddress = null;

    if( !queueCreated )
    {
      DdnsLogger.log( 3, "ddns shared memory not initialized" );
      return -1;
    }

    boolean updateAddress = false;

    DdnsLogger.log( 0, "received call to update address" );
    XElem cfg = getConfig();
    if( cfg == null )
      return -1;

    if( !cfg.name().equals( "ddns" ) )
    {
      DdnsLogger.log( 3, "invalid cfg xml provided in notifyAddressChange" );
      setFailed( "invalid cfg xml provided in notifyAddressChange" );
      
      return -1;
    }

    String mode = cfg.get( "mode" );
    if( (mode == null) || mode.equals( "disabled" ) )
    {
      DdnsLogger.log( 0, "skipping update address: ddns disabled" );
      return -1;
    }

    switch( clientType )
    {
      case DdnsProvider.DDNS_ETHERNET_CLIENT:
        // In internet mode the address is the configured adapter's ipAddress. A missing adapter, a
        // parse failure or an empty ipAddress all end in -1.
        if( mode.equals( "internet" ) )
        {
          String adapterName = cfg.get( "adapter" );
          if( adapterName != null )
          {
            DdnsLogger.log( 0, "retrieving ethernet address from " + adapterName );
            
            try
            {
              XParser parser = XParser.make( NiagaraDaemon.getPlatformProvider().getAdapterSettingsXML( adapterName ) );
              XElem adapterSettings = parser.parse();
              
              String ipAddress = adapterSettings.get( "ipAddress", "" );
              if( ipAddress.length() > 0 )
              {
                updateAddress = true;
                cleanAddress = ipAddress;
              }
            }
            catch( Exception e ) {}
          }
          
          if( !updateAddress )
          {
            DdnsLogger.log( 3, "unable to retrieve ethernet address" );
            return -1;
          }
        }

        else if( mode.equals( "intranet" ) )
        {
          // Intranet mode supplies no address of its own and leaves cleanAddress null for the
          // provider.
          updateAddress = true;
        }
        
        break;
        
      case DdnsProvider.DDNS_MANUAL_CLIENT:
        // Manual updates pass the caller's address in any enabled mode.
        cleanAddress = address;
        updateAddress = true;
        break;

      // Unknown client types leave updateAddress false and are skipped below.
      default: break;
    }

    if( !updateAddress )
    {
      DdnsLogger.log( 0, "skipping update address: mismatched mode" );
      
      return -1;
    }

    String providerName = cfg.get( "provider" );
    if( providerName == null )
    {
      DdnsLogger.log( 3, "invalid provider name in notifyAddressChange" );
      setFailed( "invalid provider name in notifyAddressChange" );
      
      return -1;
    }

    // The provider library is looked up again by the name in the config on every notify.
    DdnsProvider ddnsProvider = getProvider( providerName );
    if( ddnsProvider == null )
    {
      setFailed( "unable to load provider library: " + providerName );
      return -1;
    }

    return ddnsProvider.updateAddress( clientType, address == null, cleanAddress, cfg );
  }

  public void startAsyncChangeLoop()
  {
    if( asyncChangeLoopRunning )
      return;

    // Queue memory is created before the thread starts, and the running flag turns a second call
    // into a no-op while the loop is up.
    if( createQueueMemory() != 0 )
    {
      DdnsLogger.log( 3, "failed to created ddns queue shared memory" );
      return;
    }

    queueCreated = true;
    asyncChangeLoopRunning = true;
    hThread = new AsyncChangeLoopThread();
    hThread.start();
  }

  public void stopAsyncChangeLoop()
  {
    // Clearing the flag and interrupting the sleep lets the loop end promptly; join waits until
    // the loop has released the queue memory.
    asyncChangeLoopRunning = false;

    if( hThread != null )
    {
      hThread.interrupt();
      try { hThread.join(); }
      catch( Exception e ) {}
    }
  }

  public void asyncChangeLoop()
  {
    long lastUpdateTicks = 0;

    DdnsLogger.log( 0, "entering async change loop" );
    while( asyncChangeLoopRunning )
    {
      boolean doUpdate = false;
      
      DdnsQueue ddnsQueue = checkQueue0();

      long nextUpdateTicks = ddnsQueue.nextUpdateTicks;
      // An entry fires once: its due tick must be newer than the last one handled and already
      // past. A due tick of 0, as set by disableAccount, never fires, because lastUpdateTicks
      // starts at 0.
      if( nextUpdateTicks > lastUpdateTicks )
      {
        long currTicks = NiagaraDaemon.getPlatformProvider().getTickCount();
        if( currTicks > nextUpdateTicks )
        {
          lastUpdateTicks = nextUpdateTicks;
          doUpdate = true;
        }
      }

      if( doUpdate )
      {
        if( (ddnsQueue.address != null) && (ddnsQueue.address.length() > 0) )
          doNotifyAddressChange( ddnsQueue.clientType, ddnsQueue.address );
        else
          doNotifyAddressChange( ddnsQueue.clientType, null );
      }

      // Polls about every 10 seconds; an interrupt only ends the sleep early, and the flag is
      // checked on the next pass.
      try { Thread.sleep( 10000 ); }
      catch( InterruptedException ex ) {}
    }

    // queueCreated is cleared before the memory is freed, so scheduling and notify calls stop
    // touching the queue.
    queueCreated = false;
    releaseQueueMemory();
    DdnsLogger.log( 0, "leaving async change loop" );
  }

  public void setFailed( String failedReason )
  {
    synchronized( statusMonitor )
    {
      lastFailedUpdate = new Date().getTime();
      lastFailedReason = failedReason;
    }
  }

  public void setOk( String provider, String address )
  {
    synchronized( statusMonitor )
    {
      lastSuccessfulUpdate = new Date().getTime();
      lastSuccessfulProvider = provider;
      // A null address is stored as an empty string because getStatus calls length on it.
      lastSuccessfulAddress = (address == null) ? "" : address;
    }
  }

  public String getLastSuccessfulAddress()
  {
    synchronized( statusMonitor )
    {
      return (lastSuccessfulAddress == null) ? "" : lastSuccessfulAddress;
    }
  }

  public void disableAccount( String reason )
  {
    XElem cfg = getConfig();
    if( cfg == null )
      return;

    // Mode and reason are written back to the file. The update scheduled by setConfig then stops
    // at the disabled mode, and zeroing the queue ticks keeps any pending entry from firing.
    cfg.setAttr( "mode", "disabled" );
    cfg.setAttr( "disabledReason", reason );
    
    setConfig( cfg );
    
    updateQueueTicks0( 0 );

    DdnsLogger.log( 3, "disabling ddns because: " + reason );
  }

  public void releaseQueueMemory()
  {
    destroyQueue0();
  }

  protected int createQueueMemory()
  {
    return createQueue0();
  }
  
  private static native int createQueue0();
  private static native DdnsQueue checkQueue0();

  private static native int destroyQueue0();
  private static native int updateQueueTicks0( long nextUpdateTicks );
  private static native int updateQueue0( String address, long nextUpdateTicks, int clientType );

  private static class AsyncChangeLoopThread extends Thread
  {
    public AsyncChangeLoopThread() { super( "Niagarad:AsyncChangeLoop" ); }
  
    public void run()
    {
      DdnsAgent agent = DdnsAgent.getInstance();
      agent.asyncChangeLoop();
    }
  }

  protected DdnsAgent()
  {
    // The strings start empty rather than null because getStatus calls length on them.
    queueCreated = false;
    lastSuccessfulProvider = "";
    lastSuccessfulAddress = "";
    lastSuccessfulUpdate = 0;
    lastFailedUpdate = 0;
    lastFailedReason = "";
    asyncChangeLoopRunning = false;
  }

  protected String convertTicksToTimeString( long ticks )
  {
    Date currTime = new Date();
    SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
    dateFormat.setTimeZone( TimeZone.getDefault() );

    long currTicks = NiagaraDaemon.getPlatformProvider().getTickCount();
    // Uses the same tick-to-wall-clock conversion as getStatus, with the tick difference taken as
    // milliseconds.
    long diffMillis = ticks - currTicks;
  
    return dateFormat.format( new Date( currTime.getTime() + diffMillis ) );
  }

  protected static DdnsAgent instance = null;

  protected volatile boolean asyncChangeLoopRunning;
  protected boolean queueCreated = false;
  protected String lastSuccessfulProvider;
  protected String lastSuccessfulAddress;
  protected long lastSuccessfulUpdate;
  protected long lastFailedUpdate;
  protected String lastFailedReason;

  /**
   * One static lock guards all status fields, so writes from the loop thread and reads by
   * getStatus do not interleave.
   */
  protected final static Object statusMonitor = new Object();

  private AsyncChangeLoopThread hThread = null;

    public static final String DDNS_LIB_HEAD_PATTERN_WIN = "ddns_";
    public static final String DDNS_LIB_TAIL_PATTERN_WIN = ".dll";
    public static final String DDNS_LIB_HEAD_PATTERN_UNIX = "libddns_";
    public static final String DDNS_LIB_TAIL_PATTERN_UNIX = ".so";

  public static final int DDNS_PROVIDER_IF_MAJOR_VERSION = 2;
  public static final int DDNS_PROVIDER_IF_MINOR_VERSION = 0;

  /**
   * Result codes for provider return values; permanent failure shares the value -1 with
   * DDNS_FAILURE.
   */
  public static final int DDNS_OK = 0;
  public static final int DDNS_FAILURE = -1;
  public static final int DDNS_PERMANENT_FAILURE = -1;
  public static final int DDNS_TRANSIENT_FAILURE = -2;
}
