// Stand-in for the host framework's javax.baja.data.BIDataValue.
package javax.baja.data;

import javax.baja.sys.BInterface;

/** A value that can be held in facets. */
public interface BIDataValue extends BInterface {
}
