/*
 * Exercises three UHF reader drivers and the UhfManager and UhfUtil wrappers against a simulated
 * tag field holding three EPCs, refilled before each test. driverJobs runs the same sequence
 * through each driver: power on, inventory read from the buffer, memory write and read, power and
 * frequency settings, version queries and power off. UhfManager's inventory is checked through the
 * EPCs it posts on the default EventBus, which onRfid collects into a set under that set's own
 * lock. The UhfUtil test swaps ZWorker's executor for a list so that it holds back the power-on
 * step, runs a power-off first, then restores the executor.
 */
package com.uhf;

import com.jalvelio.agentwebformui.util.msg.OnGetRfidCard;
import com.jalvelio.agentwebformui.util.uhf.UhfManager;
import com.jalvelio.agentwebformui.util.uhf.UhfUtil;
import com.jalvelio.agentwebformui.worker.MainStepMap;
import com.jalvelio.agentwebformui.worker.ZWorker;
import com.uhf.base.UHFManager;
import com.uhf.base.UHFModuleType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executor;

import uhfsim.TagField;

import static io.dcloud.HBuilder.Start.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The three UHF drivers and UhfManager over the simulated field. */
@RunWith(RobolectricTestRunner.class)
public class RfidTest {
    private static final String TAG1 = "E2801160600002084E7A1C01";
    private static final String TAG2 = "E2801160600002084E7A1C02";
    private static final String TAG3 = "300833B2DDD9014000000003";
    /**
     * A TreeSet compares equal to the expected set whatever the posting order; onRfid writes to it
     * under its own lock because posts may arrive off the test thread.
     */
    private final Set<String> posted = new TreeSet<>();

    @Subscribe
    public void onRfid(OnGetRfidCard card) {
        synchronized (posted) {
            posted.add(card.getEpc());
        }
    }

    @Before
    public void setUp() {
        // The field outlives each test, so it is cleared first; otherwise a tag killed or an EPC
        // rewritten by an earlier test would remain.
        TagField.clear();
        TagField.put(TAG1);
        TagField.put(TAG2);
        TagField.put(TAG3);
    }

    @Test
    public void uhfManagerInventoryPostsEachEpc() throws Exception {
        EventBus.getDefault().register(this);
        try {
            UhfManager.def.onAppCreate(RuntimeEnvironment.getApplication());
            // powerOn takes a completion step that does nothing here, and the test then waits with
            // idle(300) before starting inventory.
            UhfManager.def.powerOn(new com.jalvelio.agentwebformui.worker.MainStepMap() {
                @Override
                public void doSomething(java.util.HashMap<String, Object> map) {
                }
            });
            idle(300);
            assertTrue(UhfManager.def.startInventoryTag());
            // Up to 100 waits of 20 ms, ending early once all three EPCs have been posted.
            for (int i = 0; i < 100 && posted.size() < 3; i++) {
                idle(20);
            }
            // Powering off before the assertion keeps a failed comparison from leaving the reader
            // running.
            UhfManager.def.powerOff();
            assertEquals(new TreeSet<>(Arrays.asList(TAG1, TAG2, TAG3)), posted);
        } finally {
            // Unregistering in finally keeps this instance from receiving posts during later
            // tests.
            EventBus.getDefault().unregister(this);
        }
    }

    /** A power-off while the power-on step still waits keeps the module off; the next power-on takes. */
    @Test
    public void uhfUtilPowerOffBeforeThePowerOnStepRuns() throws Exception {
        MainStepMap done = new MainStepMap() {
            @Override
            public void doSomething(java.util.HashMap<String, Object> map) {
            }
        };
        // The real executor is saved so that finally can put it back whatever happens.
        Executor pool = ZWorker.instance.getExec();
        List<Runnable> queued = new ArrayList<>();
        // queued::add makes ZWorker store the power-on step instead of running it.
        ZWorker.instance.setExec(queued::add);
        try {
            UhfUtil.def.powerOn(done);
            UhfUtil.def.powerOff();
            // The held power-on step runs only after powerOff, and the module must stay off as a
            // result.
            queued.get(0).run();
        } finally {
            ZWorker.instance.setExec(pool);
        }
        assertFalse(UhfUtil.def.isPowerOn());
        // With the executor restored, a new powerOn runs normally; the loop waits up to 50 times
        // 20 ms.
        UhfUtil.def.powerOn(done);
        for (int i = 0; i < 50 && !UhfUtil.def.isPowerOn(); i++) {
            idle(20);
        }
        assertTrue(UhfUtil.def.isPowerOn());
        UhfUtil.def.powerOff();
    }

    /** Inventory, memory, settings and info, the same through each driver. */
    private void driverJobs(UHFModuleType type, String libVersion) throws Exception {
        UHFManager driver = UHFManager.getUHFImplSigleInstance(type);
        assertTrue(driver.powerOn());
        assertTrue(driver.startInventoryTag());
        Set<String> read = new TreeSet<>();
        for (int i = 0; i < 40 && read.isEmpty(); i++) {
            String[] tags = driver.readTagFromBuffer();
            // The buffer is flat triples with the EPC in each triple's middle slot: k starts at 1
            // and steps by 3, so six entries give indexes 1 and 4. A null read is skipped.
            for (int k = 1; tags != null && k < tags.length; k += 3) {
                read.add(tags[k]);
            }
            Thread.sleep(20);
        }
        assertTrue(driver.stopInventory());
        assertFalse(read.isEmpty());
        // Any subset of the three tags is accepted, since one buffer read may hold only some of
        // them.
        assertTrue(Arrays.asList(TAG1, TAG2, TAG3).containsAll(read));

        // A write to TAG2 reads back as written. TAG1 at the same place reads as zeros, and an EPC
        // not in the field reads as null.
        assertTrue(driver.writeTag("", 1, 32, 96, TAG2, 3, 0, 2, "CAFEBABE"));
        assertEquals("CAFEBABE", driver.readTag("", 1, 32, 96, TAG2, 3, 0, 2));
        assertEquals("00000000", driver.readTag("", 1, 32, 96, TAG1, 3, 0, 2));
        assertNull(driver.readTag("", 1, 32, 96, "AAAAAAAAAAAAAAAAAAAAAAAA", 3, 0, 2));

        assertTrue(driver.powerSet(28));
        assertEquals(28, driver.powerGet());
        assertTrue(driver.frequencyModeSet(2));
        assertEquals(2, driver.frequencyModeGet());
        // The RM driver is passed null, so it must report no library version.
        assertEquals(libVersion, driver.getLibVer());
        assertTrue(driver.hardwareVerGet().length() > 0);
        assertTrue(driver.powerOff());
    }

    @Test
    public void slrDriver() throws Exception {
        driverJobs(UHFModuleType.SLR_MODULE, "r4.8.10.0");
        // Inventory mode 4 hands out one tag a call, as one triple, however many are queued.
        UHFManager driver = UHFManager.getUHFImplSigleInstance(UHFModuleType.SLR_MODULE);
        // The chained && stops at the first false step; mode 4 is used only for this read and is
        // set back to 2 before power-off.
        assertTrue(driver.powerOn() && driver.slrInventoryModeSet(4) && driver.startInventoryTag());
        Thread.sleep(200);
        String[] tag = driver.readTagFromBuffer();
        assertTrue(driver.stopInventory() && driver.slrInventoryModeSet(2) && driver.powerOff());
        assertEquals(3, tag.length);
        assertTrue(Arrays.asList(TAG1, TAG2, TAG3).contains(tag[1]));
    }

    @Test
    public void um7Driver() throws Exception {
        driverJobs(UHFModuleType.UM_MODULE, "1.0");
        // Powered off, the module answers its short error code.
        assertFalse(UHFManager.getUHFImplSigleInstance(UHFModuleType.UM_MODULE).sessionModeSet(1));
    }

    @Test
    public void rmDriver() throws Exception {
        driverJobs(UHFModuleType.RM_MODULE, null);
    }

    @Test
    public void slrUnlockActsOnTheSelectedTagAndKillNeedsThePassword() throws Exception {
        UHFManager driver = UHFManager.getUHFImplSigleInstance(UHFModuleType.SLR_MODULE);
        assertTrue(driver.powerOn());
        for (String epc : new String[]{TAG1, TAG2}) {
            // Bank 0 of both TAG1 and TAG2 gets digits ending in 11112222, the password that
            // lockMen and unlockMen then pass.
            assertTrue(driver.writeTag("", 1, 32, 96, epc, 0, 0, 4, "0000000011112222"));
            assertTrue(driver.lockMen("11112222", 1, 32, 96, epc, 3, 0));
        }
        // A locked tag refuses the write; unlocking by TAG2's EPC frees only TAG2.
        assertFalse(driver.writeTag("", 1, 32, 96, TAG2, 3, 0, 1, "ABCD"));
        assertTrue(driver.unlockMen("11112222", 1, 32, 96, TAG2, 3, 0));
        assertTrue(driver.writeTag("", 1, 32, 96, TAG2, 3, 0, 1, "ABCD"));
        assertFalse("TAG1 stays locked", driver.writeTag("", 1, 32, 96, TAG1, 3, 0, 1, "ABCD"));

        // Kill with an empty password fails. Once bank 0 of TAG3 holds 55667788, kill with that
        // password succeeds and the tag leaves the field, which then holds two tags.
        assertFalse(driver.killTag("", 1, 32, 96, TAG3));
        assertTrue(driver.writeTag("", 1, 32, 96, TAG3, 0, 0, 2, "55667788"));
        assertTrue(driver.killTag("55667788", 1, 32, 96, TAG3));
        // writeDataToEpc rewrites the first remaining tag's EPC, checked through the field's tag
        // list.
        assertTrue(driver.writeDataToEpc("11112222", 0, 6, "AABBCCDDEEFF001122334455"));
        assertEquals("AABBCCDDEEFF001122334455", TagField.hex(TagField.tags().get(0).epc()));
        assertEquals(2, TagField.tags().size());
        assertTrue(driver.powerOff());
    }
}
