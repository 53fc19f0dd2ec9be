// Stand-in for the host framework's javax.baja.file.BIFile.
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.sys.BInterface;

/** A file. */
public interface BIFile extends BInterface {
  InputStream getInputStream() throws IOException;
}
