/*
 * Reads a universal input's value file, turns it into a boolean, counter or converted numeric
 * reading, and writes the input's mode file. Each read caps the raw value, stores it, and pushes
 * it into a fixed-size circular buffer whose filled slots are averaged when hysteresis is enabled.
 * That buffer is null until started builds it at the configured size, and is rebuilt when the size
 * property changes. The mode file is written on start and again whenever status becomes ok.
 */
package com.callavo.onyxxDriver.point;

import com.callavo.onyxxDriver.BOnyxxNetwork;
import com.callavo.onyxxDriver.enums.BPointTypeEnum;
import com.callavo.onyxxDriver.fileIO.OnyxxFileAccess;

import java.io.IOException;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base proxy extension for universal input points
 */
public abstract class BOnyxxUniversalInputProxyExt
    extends BOnyxxProxyExt
    implements BIOnyxxWritable
{
  /* --- Component Properties --- */
  /* Hysteresis Enabled - Whether or not running average is being used */
  public static final Property hysteresis = newProperty(Flags.HIDDEN, false, BFacets.makeBoolean("Enabled","Disabled"));
  /* The number of samples used in the running averaging */
  public static final Property hysteresisSize = newProperty(Flags.HIDDEN, 10, null);

  /* --- Component Accessors --- */
  public boolean getHysteresis() { return getBoolean(hysteresis); }
  public void setHysteresis(boolean v) { setBoolean(hysteresis, v, null); }

  public int getHysteresisSize() { return getInt(hysteresisSize); }
  public void setHysteresisSize(int v) { setInt(hysteresisSize, v, null); }

  /* --- Component Definition --- */
  public Type getType(){ return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnyxxUniversalInputProxyExt.class);
  
  protected Float[] hysteresisArray;
  protected int currentHysteresisIndex;

  /**
   * Init method
   */
  public BOnyxxUniversalInputProxyExt()
  {
    // Leaves the buffer null so that started builds it at the size the component holds once it is
    // loaded.
    clearHysteresis();
  }

  @Override
  public void started()
    throws Exception
  {
    // Builds the averaging buffer before the parent start runs and before the mode file is
    // written.
    instantiateHysteresisArray();

    super.started();

    writeFile();
  }

  @Override
  public void changed(Property p, Context cx)
  {
    // Changes made while decoding or while stopped are ignored, so loading saved settings neither
    // rebuilds the buffer nor writes the file.
    if (!isRunning() || (cx == Context.decoding)) { return; }

    if (p == hysteresisSize)
    {
      // Clearing is required because instantiateHysteresisArray returns early on a non-null array,
      // so the new size would otherwise be ignored; the write index also restarts at 0 and earlier
      // samples are dropped.
      clearHysteresis();

      instantiateHysteresisArray();

      BOnyxxNetwork.LOG.trace("Hysteresis array size was changed to " + getHysteresisSize() + " for point " + getParent().getDisplayName(null) + '.');
    }

    if (p == BOnyxxUniversalInputProxyExt.status)
    {
      // The file is rewritten only when the new status equals ok, although the trace below is
      // logged either way.
      if (getStatus().equals(BStatus.ok))
        writeFile();

      BOnyxxNetwork.LOG.trace("Re-wrote Mode file for point " + getParent().getDisplayName(null) + '.');
    }

  }

  @Override
  public String getOutputFilename()
  {
    return MODE_FILENAME;
  }

  public String getStringValue()
  {
    // Only spaces are removed, so a mode name such as "Voltage Input" becomes "voltageinput".
    return removeSpace(getPointType().getUniversalMode().toString().toLowerCase());
  }

  /**
   * Reads the raw value from the onxx file
   */
  public void readFile()
  {
    float raw = 0;
    try
    {
      // A reply that is not a number makes parseFloat throw, which is handled below as a non-IO
      // read failure.
      raw = Float.parseFloat(OnyxxFileAccess.FileIO(this.getFullPointPath(), VALUE_FILENAME, "", false));

      // Resistive pulse inputs keep raw values above 4095; every other type has them replaced by
      // 0.
      if (!this.getPointType().equals(BPointTypeEnum.resistivePulseInput))
        raw = this.checkRawValue(raw);

      this.setRaw(raw);

      addHysteresisValue(raw);
    }
    catch (Exception e)
    {
      if (e instanceof IOException)
      {
        BOnyxxNetwork.COMM_LOG.error("Universal Input Read Error\n\t\tSlot Path: " + this.getSlotPath() + "\n\t\tPoint Path:  " + this.getFullPointPath(),e);
        this.readFail(e.getMessage());
        // Only IO failures also make the device check itself; other errors are traced and the read
        // is marked failed.
        getOnyxxDevice().checkDevice();
        return;
      }
      else
      {
          BOnyxxNetwork.COMM_LOG.trace(e.getMessage());
          this.readFail(e.getMessage());
          return;
      }
    }
    // End of Try/Catch
    
    float value;
    // A failed read, or a value that does not parse, has returned above as a read fault.
    value = raw;
    
    if (this.getHysteresis())
    {
      value = (float)this.getHysteresisValue();
    }
    
    // If point is a Boolean Proxy Point, then do Threshold calculation accordingly
    if (this instanceof BOnyxxBooleanInputProxyExt)
    {
      // Resistive inputs (any type naming "resistive", as the mode message tests) turn on below
      // the threshold, all others above it.
      if (this.getPointType().toString().toLowerCase().indexOf("resistive") >= 0)
      {
        boolean on = false;
        
        // Both comparisons are strict, so a value equal to the threshold reads as off for either
        // kind of input.
        if (value < ((BOnyxxBooleanInputProxyExt)this).getBooleanThreshold())
        {
          on = true;
        }
        
        this.readOk(new BStatusBoolean(on));
      }
      
      else
      {
        boolean on = false;
        
        if (value > ((BOnyxxBooleanInputProxyExt)this).getBooleanThreshold())
        {
          on = true;
        }
        
        this.readOk(new BStatusBoolean(on));
      }    
    }
    
    // if point is a Counter Proxy Point, then do no conversion calculation
    else if (this instanceof BOnyxxCounterInputProxyExt)
    {
      // Set Status to Raw Value
      this.readOk(new BStatusNumeric(this.getRaw()));
    }
    
    // else point is default or analog point, therefore do conversion calculation
    else  
    {  
      // Any subclass that is neither boolean nor counter must implement BIOnyxxConvertedInput, or
      // this cast throws; that subclass decides whether to use the average.
      this.readOk(new BStatusNumeric(((BIOnyxxConvertedInput)this).convertReadValue()));
    }     
  }

  private final float checkRawValue(float raw)
  {
    // For example, 5000 becomes 0, while 4095 is kept.
    if (raw > 4095)
    {
      raw = 0;
    }
    return raw;
  }

  public static String removeSpace(String str)
  {
    String buf = "";

    for (int i = 0; i < str.length(); i++)
    {
      if (str.charAt(i) != ' ')
        buf= buf + str.charAt(i);
    }
    return buf;
  }

  protected void instantiateHysteresisArray()
  {
    if (this.hysteresisArray != null) return;

    this.hysteresisArray = new Float[this.getHysteresisSize()];

    for(int i = 0; i < this.getHysteresisSize(); i++)
      this.hysteresisArray[i] = null;

    this.currentHysteresisIndex = 0;
  }

  protected double getHysteresisValue()
  {
    double temp = 0.0;

    int i = 0;
    // Slots fill from index 0 in order, so the first null ends the filled part; with size 10 and
    // readings 1, 2 and 3 the result is 6/3 = 2, and with no readings it is 0.0.
    while ((i < this.getHysteresisSize()) && (this.hysteresisArray[i] != null))
    {
      temp += this.hysteresisArray[i].doubleValue();
      i++;
    }

    if (i == 0)
      return temp;
    else
      temp /= i;

    return temp;
  }

  protected void addHysteresisValue(float nv)
  {
    // Once every slot is filled, the oldest sample is overwritten; with size 3 the index runs 0,
    // 1, 2, 0.
    this.hysteresisArray[this.currentHysteresisIndex] = new Float(nv);

    this.currentHysteresisIndex += 1;

    if (this.currentHysteresisIndex >= this.getHysteresisSize())
      this.currentHysteresisIndex = 0;
  }
  
  private final void runModeCanMsg()
  {
    // Ports outside 1 to 16 only log a trace, and no command is sent.
    if ((this.getPortAddress() < 1) || (this.getPortAddress() > 16))
    {
      BOnyxxNetwork.COMM_LOG.trace("Unable to set the canbus mode value.  Invalid Port Address number.\nPort Address value: " + this.getPortAddress());
    }
    else
    {
      String channel = this.getCanChannelAsString();
      String canBusID = this.getOnyxxDevice().getCanbusID();
      
      // For port 12 on a non-resistive type, the command ends "#0602" + "0c" + "01"; ports 1 to 8
      // use "0502" and resistive types end in "00".
      String cmd = "cansend can0 00" + canBusID + '#';
      if (this.getPortAddress() <= 8)
      {
        cmd += ("0502" + channel);
      }
      else
      {
        cmd += ("0602" + channel);
      }
      
      if (this.getPointType().toString().toLowerCase().indexOf("resistive") >= 0)
      {
        cmd += "00";
      }
      else
      {
        cmd += "01";
      }
      
      this.getOnyxxNetwork().runCommand(cmd);
    }
  }
  
  private final String getCanChannelAsString()
  {
    String retVal = "";
    
    if ((this.getPortAddress() < 1) || (this.getPortAddress() > 16))
    {
      BOnyxxNetwork.COMM_LOG.trace("Unable to set the canbus mode value.  Invalid Port Address number.\nPort Address value: " + this.getPortAddress());
    }
    else
    {
      // Pads to two hex digits, so port 10 gives "0a" and port 16 gives "10"; out-of-range ports
      // give an empty string.
      if (this.getPortAddress() < 16)
      {
        retVal = "0" + Integer.toHexString(this.getPortAddress());
      }
      else
      {
        retVal = Integer.toHexString(this.getPortAddress());
      }
    }
    return retVal;
  }
  
  private final void clearHysteresis()
  {
    this.hysteresisArray = null;
  }
}
