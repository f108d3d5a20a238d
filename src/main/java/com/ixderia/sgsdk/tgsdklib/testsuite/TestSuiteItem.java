package com.ixderia.sgsdk.tgsdklib.testsuite;

/**
 * One SDK of a scene in the test suite: whether its params are set and whether it can show now.
 */
public class TestSuiteItem {
    public final String name;
    public final boolean inited;
    public boolean couldShow;

    public TestSuiteItem(String name, boolean inited, boolean couldShow) {
        this.name = name;
        this.inited = inited;
        this.couldShow = couldShow;
    }
}
