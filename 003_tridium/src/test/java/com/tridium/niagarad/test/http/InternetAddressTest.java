/*
 * Checks that InternetAddress ignores the case of the host in equals and hashCode, and that the
 * single host:port string form builds an equal address, so a hash set lookup finds it.
 */
package com.tridium.niagarad.test.http;

import static org.junit.Assert.*;

import java.util.HashSet;
import org.junit.Test;

public class InternetAddressTest
{
  @Test
  public void addressesDifferingInCaseHashAlike()
  {
    InternetAddress lower = new InternetAddress("example.com", 3011);
    InternetAddress upper = new InternetAddress("Example.COM", 3011);
    assertEquals(lower, upper);
    assertEquals(lower.hashCode(), upper.hashCode());
    HashSet set = new HashSet();
    set.add(lower);
    assertTrue(set.contains(new InternetAddress("EXAMPLE.com:3011")));
  }
}
