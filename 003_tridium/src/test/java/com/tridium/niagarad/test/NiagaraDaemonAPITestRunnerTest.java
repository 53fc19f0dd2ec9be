/*
 * Checks that the API test runner ends a test method at its first failing verify and counts passed
 * and failed methods across runs. Checks makes three verifies, and the second passes only when
 * pass is set.
 */
package com.tridium.niagarad.test;

import static org.junit.Assert.*;

import org.junit.Test;

public class NiagaraDaemonAPITestRunnerTest
{
  public static class Checks extends NiagaraDaemonTest
  {
    public boolean pass;

    public void test()
    {
      verify(true);
      verify(pass, "check failed");
      verify(true);
    }
  }

  @Test
  public void failingVerifyFailsItsMethod()
  {
    NiagaraDaemonAPITestRunner runner = new NiagaraDaemonAPITestRunner();
    Checks failing = new Checks();
    runner.run(failing);
    assertEquals(1, runner.totalMethodsFailed);
    // Only two verifies ran: the failing second one ended the method before the third.
    assertEquals(2, failing.verifyCount);

    Checks passing = new Checks();
    passing.pass = true;
    runner.run(passing);
    assertEquals(1, runner.totalMethodsPassed);
    assertEquals(3, runner.totalVerifies);
  }
}
