/*
 * Sits in Parse's own package so that tests can check and undo Parse initialization between runs
 * through its package-private members.
 */
package com.parse;

/** Reaches Parse's package-private state: Robolectric makes a new Application for every test. */
public class ParseTestHelper
{
    public static boolean isInitialized()
    {
        return Parse.isInitialized();
    }

    public static void reset()
    {
        // Its command cache can't be shut down without the network notifier that tests lack.
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
