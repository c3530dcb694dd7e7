/*
 * Wraps another JUnit Test and delegates counting, running and toString to it; run goes through
 * runWrapped, which runs the wrapped test against the same TestResult.
 */
package app.testing;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestResult;

public class TestDecorator extends Assert implements Test {
    /**
     * Never assigned here, yet every method dereferences it, so it must be set before any call.
     */
    protected Test fTest;

    public void runWrapped(TestResult result)
    {
        this.fTest.run(result);
    }

    public Test getTest()
    {
        return this.fTest;
    }

    @Override
    public int countTestCases()
    {
        return this.fTest.countTestCases();
    }

    @Override
    public void run(TestResult result)
    {
        runWrapped(result);
    }

    @Override
    public String toString()
    {
        return this.fTest.toString();
    }
}
