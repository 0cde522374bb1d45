/*
 * Sets up issue logging by category and writes a data-loss entry at shutdown. The constructor
 * registers the shutdown hook, records itself as the shared instance and initializes IssueDebug;
 * getInstance returns null until one is constructed, and the latest construction wins.
 */
package com.welronix.pbachallenge.util;

import com.welronix.system.ConcreteApplication;
import com.welronix.util.IssueDebug;
import com.welronix.util.ReflectionUtils;

public class IssueManager {

    private static IssueManager instance;

    public static IssueManager getInstance() {
        return instance;
    }

    public IssueManager() {
        ConcreteApplication.getConcreteApplication().runBeforeShutdown(new ReflectionUtils.MethodRunner(this, "onShutdown"));
        instance = this;
        IssueDebug.setupIssueDebug(IssueType.DATA_LOSS.toString(), 1024 * 200);
    }

    public static void LogIssue(IssueType issueType, String reason) {
        IssueDebug.log(issueType.toString(), reason);
    }

    /**
     * Names come back in declaration order: DATA_LOSS, IAP.
     */
    public static String[] GetIssues() {
        IssueType[] types = IssueType.values();
        String[] typesStringList = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            typesStringList[i] = types[i].name();
        }

        return typesStringList;
    }

    public static enum IssueType {
        DATA_LOSS,
        IAP;
    };

    void onShutdown() {
        LogIssue(IssueType.DATA_LOSS, "app exiting");
        IssueDebug.cleanUp();
    }
}
