/*
 * Checks ReloadItem's status steps, from new to scheduled to done, with the listener told of each
 * change. Out-of-order or repeated steps throw UnsupportedOperationException.
 */
package br.com.evdabex.symnsj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReloadItemTest {

    @Test
    void statusMovesPendingScheduledDoneAndNotifies() {
        List<ReloadStatus> seen = new ArrayList<>();
        ReloadItem item = new ReloadItem(new ReloadTable("ns", "pessoas"), "grp-to-target")
                .setListener(i -> seen.add(i.getStatus()));

        // A new item cannot be marked done before it is scheduled, and each step accepts only one
        // call.
        assertThrows(UnsupportedOperationException.class, item::doneReload);
        item.scheduleReload();
        assertThrows(UnsupportedOperationException.class, item::scheduleReload);
        item.doneReload();
        assertThrows(UnsupportedOperationException.class, item::doneReload);
        assertEquals(List.of(ReloadStatus.SCHEDULED, ReloadStatus.DONE), seen);

        // forceToDone moves a new item straight to DONE, after which scheduling is refused. This
        // item has no listener.
        ReloadItem pending = new ReloadItem(new ReloadTable("ns", "enderecos"), "grp-to-target");
        pending.forceToDone();
        assertEquals(ReloadStatus.DONE, pending.getStatus());
        assertThrows(UnsupportedOperationException.class, pending::scheduleReload);
    }
}
