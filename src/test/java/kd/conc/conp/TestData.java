/*
 * Called from each test's setup. Clearing before loading means no bill written by an earlier test
 * survives, and the test's own files are loaded after the shared data.
 */
package kd.conc.conp;

import kd.bos.context.RequestContext;
import kd.bos.stub.DataStore;

/**
 * Fresh store for a test: the module's presets, the example's sample data (orgs, users, currency,
 * settlement types, contract and perform types, contract 701) and the test's own files, the given
 * user working in org 101.
 */
public final class TestData {
    private TestData() {
    }

    public static void reset(long userId, String... files) {
        DataStore.clear();
        DataStore.loadData("data/contractstatus.json");
        DataStore.loadData("data/entityobject.json");
        DataStore.loadData("sample-data.json");
        for (String file : files) {
            DataStore.loadData(file);
        }
        // Sets the current user and org that code under test reads from RequestContext.
        RequestContext.get().setCurrUserId(userId);
        RequestContext.get().setOrgId(101L);
    }
}
