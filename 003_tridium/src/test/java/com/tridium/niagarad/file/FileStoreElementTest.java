package com.tridium.niagarad.file;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileStoreElementTest
{
  /** A delete frees the bytes of the file or tree, so its change in disk use is their negative. */
  @Test public void deleteSubtractsTheFreedBytes() throws Exception
  {
    File dir = Files.createTempDirectory("delete").toFile();
    new File(dir, "sub").mkdirs();
    Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes());
    Files.write(new File(dir, "sub/b.txt").toPath(), "abc".getBytes());
    assertEquals(-5, DeleteFileStoreElement.make(new File(dir, "a.txt").getPath()).sizeDelta);
    // The tree holds 5 + 3 = 8 bytes of file content. The directories themselves add nothing to
    // the delta.
    assertEquals(-8, DeleteFileStoreElement.make(dir.getPath()).sizeDelta);
  }
}
