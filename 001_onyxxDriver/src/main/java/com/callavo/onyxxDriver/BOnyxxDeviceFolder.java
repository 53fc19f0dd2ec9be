package com.callavo.onyxxDriver;

import com.tridium.ndriver.BNDeviceFolder;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOnyxxDeviceFolder is a container for devices within an Onyxx
 * Network.
 */
public class BOnyxxDeviceFolder extends BNDeviceFolder {
  /*-
  class BOnyxxDeviceFolder
  {
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*//*@formatter:off*/
/*@sourceCode format*/
/*@generated*/ 
//region Type

  /** The type for this instance. */
  public Type getType() { return TYPE; }
  /** The static type instance. */
  public static final Type TYPE = Sys.loadType(BOnyxxDeviceFolder.class);

//endregion Type

/*@formatter:on*//*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public final BOnyxxNetwork getOnyxxNetwork()
  { return (BOnyxxNetwork) getNetwork(); }

  public boolean isParentLegal(BComponent parent)
  {
    return (parent instanceof BOnyxxNetwork) ||  (parent instanceof BOnyxxDeviceFolder);
  }


}
