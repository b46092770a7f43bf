/*
 * Checks app data entries of the current user against the stub server: two separate updates both
 * persist, reads return only keys that exist, and deletes report only keys that were actually
 * removed.
 */
package com.ralnevan.android.social.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppdataTest extends SocialCalls {

    @Test
    public void entriesAreWrittenReadAndDeleted() {
        start();
        Appdata.updateEntries(new HashMap<>(Map.of("level", "3")), cb(Appdata.OnUpdateEntriesComplete.class));
        assertEquals(List.of("level"), ok(0));
        Appdata.updateEntries(new HashMap<>(Map.of("coins", "120")), cb(Appdata.OnUpdateEntriesComplete.class));
        assertEquals(List.of("coins"), ok(0));
        // "gems" was never written, so it is absent from the expected map rather than present with
        // an empty value.
        Appdata.getEntries(list("level", "coins", "gems"), cb(Appdata.OnGetEntriesComplete.class));
        assertEquals(Map.of("level", "3", "coins", "120"), ok(0));
        // Deleting an existing and a missing key is expected to report only "coins"; the later
        // read confirms "level" survived.
        Appdata.deleteEntries(list("coins", "gems"), cb(Appdata.OnDeleteEntriesComplete.class));
        assertEquals(List.of("coins"), ok(0));
        Appdata.getEntries(list("level", "coins"), cb(Appdata.OnGetEntriesComplete.class));
        assertEquals(Map.of("level", "3"), ok(0));
    }
}
