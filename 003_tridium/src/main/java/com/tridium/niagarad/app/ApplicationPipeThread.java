package com.tridium.niagarad.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Copies an app process's output into the app's output buffer, and tells the app when the
 *  process has exited.
 */
public class ApplicationPipeThread extends Thread
{
  public ApplicationPipeThread(App app, InputStream in, OutputStream out)
    throws IOException
  {
    super("niagarad:AppPipe:" + app.getAppName());
    this.app = app;
    // Taken now, because processExited clears app.hProcess; hProcess must be set before this
    // thread is made.
    this.process = app.hProcess;
    this.in = in;
    this.out = out;
  }

  public void run()
  {
    byte[] buf = new byte[1024];
    try
    {
      // Copies until the process's output reaches end of stream.
      for (int n = in.read(buf); n != -1; n = in.read(buf))
        out.write(buf, 0, n);
    }
    catch (IOException e)
    {
      // the pipe broke: the process is gone or going
    }
    int exit = -1;
    // Stays -1 if the wait is interrupted.
    try { exit = process.waitFor(); } catch (InterruptedException e) { }
    app.processExited(exit);
  }

  private App app;
  private Process process;
  private InputStream in;
  private OutputStream out;
}
