/*
 * Exercises ResercedDataManager's two stores through one instance: a version string per key, which
 * starts empty and keeps only the last save, and a list of FraudItem per type, which each
 * replaceFraudItems call swaps whole and which is queried by key.
 */
package com.priravo.preventfraud.contentProvider;

import static org.junit.Assert.assertEquals;

import com.priravo.preventfraud.AppTest;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class ResercedDataManagerTest extends AppTest {

    @Test
    public void presetVersionsAndItemsAreStoredAndFound() {
        ResercedDataManager manager = new ResercedDataManager();
        // An unsaved key reads as the empty string, the same value the sync test checks to see
        // that no version was kept.
        assertEquals("", manager.getVersion("ab"));
        manager.saveVersion("ab", "3");
        manager.saveVersion("ab", "4");
        assertEquals("4", manager.getVersion("ab"));

        manager.replaceFraudItems(ResercedDataManager.TYPE.BLACK_APP, Arrays.asList(
                new ResercedDataManager.FraudItem("key1", "1"), new ResercedDataManager.FraudItem("key2", "2")));
        // The second call replaces the whole BLACK_APP list, so key1 is gone and key2 now carries
        // "5", not "2"; WHITE_APP was never written and finds nothing.
        manager.replaceFraudItems(ResercedDataManager.TYPE.BLACK_APP, Arrays.asList(
                new ResercedDataManager.FraudItem("key2", "5")));
        assertEquals(0, manager.queryFraudItems(ResercedDataManager.TYPE.BLACK_APP, "key1", false).size());
        List<ResercedDataManager.FraudItem> found = manager.queryFraudItems(ResercedDataManager.TYPE.BLACK_APP, "key2", false);
        assertEquals("5", found.get(0).getFraudType());
        assertEquals(0, manager.queryFraudItems(ResercedDataManager.TYPE.WHITE_APP, "key2", false).size());
    }
}
