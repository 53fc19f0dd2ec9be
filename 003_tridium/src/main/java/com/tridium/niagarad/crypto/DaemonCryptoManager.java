package com.tridium.niagarad.crypto;

import com.tridium.niagarad.NiagaraDaemon;

import java.security.KeyStore;

import javax.net.ServerSocketFactory;

/**
 * The daemon's key store and TLS server sockets.  The implementation ships in a separate module,
 * so getInstance makes it by class name.
 */
public abstract class DaemonCryptoManager
{
  /**
   * Returns the crypto manager, made on first call; null, with the reason logged, when it cannot
   * be made (its module is not on the class path, or it refuses to start).
   */
  public static synchronized DaemonCryptoManager getInstance()
  {
    if (instance == null)
    {
      try
      {
        // The implementation is loaded by name and needs an accessible no-argument constructor.
        instance = (DaemonCryptoManager)Class.forName(IMPL).getDeclaredConstructor().newInstance();
      }
      catch (Throwable e)
      {
        // An exception thrown by the constructor arrives wrapped, so its cause is what gets
        // logged. After a failure, instance stays null and the next call tries again.
        Throwable cause = (e instanceof java.lang.reflect.InvocationTargetException) ? e.getCause() : e;
        String msg = "crypto: cannot make " + IMPL + ": " + cause;
        // Falls back to stderr when the daemon's log buffer is not set up yet.
        if (NiagaraDaemon.getLogBuffer() != null)
          NiagaraDaemon.getLogBuffer().error(msg);
        else
          System.err.println(msg);
      }
    }
    return instance;
  }

  public abstract KeyStore getKeyStore()
    throws Exception;

  public abstract ServerSocketFactory getServerSocketFactory(String protocol, String certAlias, boolean strong)
    throws Exception;

  private static final String IMPL = "com.tridium.crypto.core.daemon.NDaemonCryptoManager";
  private static DaemonCryptoManager instance;
}
