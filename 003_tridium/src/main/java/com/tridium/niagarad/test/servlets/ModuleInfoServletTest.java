/*
 * Checks the module-info servlet, which answers with a moduleList XML root holding moduleItem
 * elements. setup fetches and parses the plain listing into xmlResponse. verifySendCrc and
 * verifySendFull each send their own request, with sendCrc=true or full=true, and overwrite both
 * the connection and xmlResponse fields. Every item needs a path ending in .jar or .sjar, a size,
 * and a status of ok, corrupt or nomanifest in any letter case. The crc variant also needs a
 * positive crc, and the full variant needs a module child with vendor and build attributes.
 */
package com.tridium.niagarad.test.servlets;

import com.tridium.niagarad.test.NiagaraDaemonServletTestRunner;
import com.tridium.niagarad.test.NiagaraDaemonTest;
import com.tridium.niagarad.test.NiagaraDaemonTestException;
import com.tridium.niagarad.test.http.HttpConnection;
import com.tridium.niagarad.test.http.HttpException;
import com.tridium.niagarad.test.http.NiagaraDaemonClientSession;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;

public class ModuleInfoServletTest
  extends NiagaraDaemonTest
{

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////
  
  private HttpConnection connection;
  /**
   * Parsed root of the latest response. Each request method replaces it, so the checks read
   * whichever listing was fetched last.
   */
  private XElem xmlResponse = null;
  
/////////////////////////////////////////////////////////////////
// Test Interface
/////////////////////////////////////////////////////////////////

  public void setup() throws Exception
  {
    NiagaraDaemonClientSession s =
      NiagaraDaemonServletTestRunner.getSession();
    s.setMethod("GET");
    s.setURI("/moduleInfo");
    connection = s.connect();
    
    // The body is parsed here, before any status check, so a reply that is not XML makes setup
    // throw instead of reaching verifySc.
    xmlResponse = XParser.make(connection.getInputStream()).parse();
  }

  public void cleanup() throws Exception
  {
    connection.close();
  }
  
  /**
   * Records a failure only when the status is not OK. A passing status adds no verify call.
   */
  public void verifySc()
  {
    try
    {
      connection.checkOk();
    }
    catch(HttpException e)
    {
      verify(false);
    }
  }
  
  public void verifyXml()
  {
    // Validate basic xml format  
    verify(xmlResponse.name().equals("moduleList"));
    // If the root has no moduleItem children, the loop runs zero times, so an empty listing passes
    // after the root-name check.
    XElem[] moduleItems = xmlResponse.elems("moduleItem");
    String path = null;
    int size = -1;
    String status = null;
    
    for(int i=0; i<moduleItems.length; i++)
    {
      // Validate path
      path = moduleItems[i].get("path", null);
      verify(path != null);
      verify(path.endsWith(".jar") || path.endsWith(".sjar"));
      
      // Validate size
      size = moduleItems[i].geti("size", -1);
      verify(size != -1);
      
      // Validate status
      status = moduleItems[i].get("status", null);
      verify(status != null);
      // Status is compared without regard to case, so values such as OK or NoManifest also pass.
      verify(status.equalsIgnoreCase("ok") || status.equalsIgnoreCase("corrupt") || status.equalsIgnoreCase("nomanifest"));
    }
  }
  
  public void verifySendCrc()
  {
    NiagaraDaemonClientSession s =
      NiagaraDaemonServletTestRunner.getSession();
    s.setMethod("GET");
    s.setURI("/moduleInfo?sendCrc=true");
    
    try
    {
      connection = s.connect();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
      // The body is parsed before checkOk. If either step throws, the method records one failure
      // and returns, so the element checks below are skipped.
      connection.checkOk();
    }
    catch(Exception e)
    {
      verify(false);
      return;
    }
    
    // Validate basic xml format  
    verify(xmlResponse.name().equals("moduleList"));
    XElem[] moduleItems = xmlResponse.elems("moduleItem");
    String path = null;
    int size = -1;
    String status = null;
    long crc = -1;
    
    for(int i=0; i<moduleItems.length; i++)
    {
      // Validate path
      path = moduleItems[i].get("path", null);
      verify(path != null);
      verify(path.endsWith(".jar") || path.endsWith(".sjar"));
      
      // Validate size
      size = moduleItems[i].geti("size", -1);
      verify(size != -1);
      
      // Validate status
      status = moduleItems[i].get("status", null);
      verify(status != null);
      verify(status.equalsIgnoreCase("ok") || status.equalsIgnoreCase("corrupt") || status.equalsIgnoreCase("nomanifest"));
      
      // Validate crc
      crc = moduleItems[i].getl("crc", -1);
      verify(crc != -1);
      verify(crc > 0);
    }
  }

  public void verifySendFull()
  {
    NiagaraDaemonClientSession s =
      NiagaraDaemonServletTestRunner.getSession();
    s.setMethod("GET");
    s.setURI("/moduleInfo?full=true");
    
    try
    {
      connection = s.connect();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
      connection.checkOk();
    }
    catch(Exception e)
    {
      verify(false);
      return;
    }
    
    // Validate basic xml format  
    verify(xmlResponse.name().equals("moduleList"));
    XElem[] moduleItems = xmlResponse.elems("moduleItem");
    String path = null;
    int size = -1;
    String status = null;

    for(int i=0; i<moduleItems.length; i++)
    {
      // Validate path
      path = moduleItems[i].get("path", null);
      verify(path != null);
      String lastPath = path; // Use for help in failure messages.
      verify(path.endsWith(".jar") || path.endsWith(".sjar"));
      
      // Validate size
      size = moduleItems[i].geti("size", -1);
      verify(size != -1);
      
      // Validate status
      status = moduleItems[i].get("status", null);
      verify(status != null);
      verify(status.equalsIgnoreCase("ok") || status.equalsIgnoreCase("corrupt") || status.equalsIgnoreCase("nomanifest"));
      
      // Validate module
      XElem mod = moduleItems[i].elem("module");
      // The message includes lastPath so a missing module child can be traced to its jar.
      verify(mod != null, "Module: " + lastPath + " missing module child xelem");
      // Each of these eight attributes only has to be present. Nothing checks its format, so
      // buildMillis, for example, is never parsed as a number.
      verify(mod.get("name", null) != null);
      verify(mod.get("bajaVersion", null) != null);
      verify(mod.get("vendor", null) != null);
      verify(mod.get("vendorVersion", null) != null);
      verify(mod.get("preferredSymbol", null) != null);
      verify(mod.get("buildDate", null) != null);
      verify(mod.get("buildMillis", null) != null);
      verify(mod.get("buildHost", null) != null);
      
      // Validate module dependencies
      XElem deps = mod.elem("dependencies");
      // The dependencies, dirs and types sections are optional, and each is walked only when
      // present.
      if (deps != null)
      {
        XElem[] depElems = deps.elems("dependency");
        XElem dep = null;
        String depName = null;
        for(int ii=0; ii<depElems.length; ii++)
        {
          dep = depElems[ii];
          verify(dep.get("name", null) != null);
          // The name is read again without a default, after the presence check, to be used in the
          // warning text below.
          depName = dep.get("name");
          // Missing vendor attributes only produce warnings
          if (dep.get("vendor", null) == null)
            System.out.println("WARNING: Module " + lastPath + " is missing <dependency vendor=\"\"/> attribute for module: " + depName);
          if (dep.get("vendorVersion", null) == null)
            System.out.println("WARNING: Module " + lastPath + " is missing <dependency vendorVersion=\"\"/> attribute for module: " + depName);
          
        }
      }
      
      // Validate module dirs
      XElem dirs = mod.elem("dirs");
      if (dirs != null)
      {
        XElem[] dirElems = dirs.elems("dir");
        XElem dir = null;
        for(int ii=0; ii<dirElems.length; ii++)
        {
          dir = dirElems[ii];
          verify(dir.get("name", null) != null);
          verify(dir.get("install", null) != null);
          // install must be ui, runtime or doc, in any letter case. This line is reached only
          // after the presence check on the line above it.
          verify(dir.get("install").equalsIgnoreCase("ui") || dir.get("install").equalsIgnoreCase("runtime") || dir.get("install").equalsIgnoreCase("doc"));
        }
      }
      
      // Validate module types
      XElem types = mod.elem("types");
      if (types != null)
      {
        XElem[] typeElems = types.elems("type");
        XElem type = null;
        for(int ii=0; ii<typeElems.length; ii++)
        {
          type = typeElems[ii];
          // Every type entry needs both a name and a class attribute. An empty types element
          // passes.
          verify(type.get("name", null) != null);
          verify(type.get("class", null) != null);
        }
      }
    }
  }


  public void test() throws NiagaraDaemonTestException
  {
    verifySc();
    verifyXml();
    // verifySc and verifyXml read the listing that setup parsed. The connection is closed before
    // each later method replaces it, and the last one stays in the field for cleanup.
    connection.close();
    verifySendCrc();
    connection.close();
    verifySendFull();
  }

}
