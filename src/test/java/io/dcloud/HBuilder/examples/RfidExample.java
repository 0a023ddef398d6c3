/*
 * Fills TagField with EPCs, then runs UhfManager's power-on and inventory while collecting each
 * EPC posted on the EventBus as OnGetRfidCard. It then takes the driver instance of each
 * UHFModuleType in turn and prints every result. For each driver it powers on, runs inventory with
 * buffer reads, writes and reads back user memory, sets and gets power and frequency mode, and
 * queries versions. The posted set may be filled from whichever thread posts, so additions are
 * synchronized on the set.
 */
package io.dcloud.HBuilder.examples;

import android.app.Activity;

import com.jalvelio.agentwebformui.util.msg.OnGetRfidCard;
import com.jalvelio.agentwebformui.util.uhf.UhfManager;
import com.jalvelio.agentwebformui.worker.MainStepMap;
import com.uhf.base.UHFManager;
import com.uhf.base.UHFModuleType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import io.dcloud.HBuilder.Start;
import uhfsim.TagField;

import static io.dcloud.HBuilder.Start.idle;

/**
 * UHF RFID with three tags in the simulated field (-Dtags=EPC,... to use your own): UhfManager's
 * inventory posts each EPC, then each of the three drivers powers on, reads the tags, writes and
 * reads back user memory, and sets and gets power and region.
 */
public class RfidExample implements Start.Example {
    /**
     * The TreeSet keeps EPCs sorted and holds each one once, however often inventory posts it.
     */
    private final Set<String> posted = new TreeSet<>();

    @Subscribe
    public void onRfid(OnGetRfidCard card) {
        synchronized (posted) {
            posted.add(card.getEpc());
        }
    }

    @Override
    public void run(Activity host) throws Exception {
        // Clearing first keeps tags from an earlier run out of the field.
        TagField.clear();
        // -Dtags replaces all three default EPCs.
        for (String epc : System.getProperty("tags", "E2801160600002084E7A1C01,E2801160600002084E7A1C02,300833B2DDD9014000000003").split(",")) {
            TagField.put(epc);
        }
        System.out.println("== field: " + System.getProperty("tags", "three tags"));
        // The subscriber is registered before inventory starts, so early posts are not missed.
        EventBus.getDefault().register(this);
        UhfManager.def.onAppCreate(host);
        UhfManager.def.powerOn(new MainStepMap() {
            @Override
            public void doSomething(HashMap<String, Object> map) {
                System.out.println("== UhfManager power on: " + isSuccess());
            }
        });
        // This idle gives power-on time to finish before inventory starts; the next one lets
        // inventory post tags before powerOff.
        idle(1500);
        System.out.println("== UhfManager inventory started: " + UhfManager.def.startInventoryTag());
        idle(1500);
        UhfManager.def.powerOff();
        System.out.println("== EPCs posted on EventBus: " + posted);

        for (UHFModuleType type : UHFModuleType.values()) {
            UHFManager driver = UHFManager.getUHFImplSigleInstance(type);
            System.out.println("== " + driver.getClass().getName() + " powerOn " + driver.powerOn());
            System.out.println("   startInventoryTag " + driver.startInventoryTag());
            Set<String> read = new TreeSet<>();
            // The buffer is read 10 times, 50 ms apart, for about half a second.
            for (int i = 0; i < 10; i++) {
                String[] tags = driver.readTagFromBuffer();
                // Results are taken in groups of three with the EPC at index 1 of each group, so
                // indexes 1, 4, 7 and so on are read. A null array or a null entry is skipped.
                for (int k = 1; tags != null && k < tags.length; k += 3) {
                    if (tags[k] != null) {
                        read.add(tags[k]);
                    }
                }
                Thread.sleep(50);
            }
            System.out.println("   stopInventory " + driver.stopInventory() + ", read " + read);
            // Uses the first EPC in sorted order; with nothing read, it is empty and its length is
            // 0.
            String epc = read.isEmpty() ? "" : read.iterator().next();
            // epc.length() * 4 is the EPC's length in bits at four bits per hex digit, so 24
            // digits give 96.
            System.out.println("   writeTag user 0..1 = CAFEBABE: " + driver.writeTag("", 1, 32, epc.length() * 4, epc, 3, 0, 2, "CAFEBABE")
                    + ", readTag back: " + driver.readTag("", 1, 32, epc.length() * 4, epc, 3, 0, 2));
            System.out.println("   powerSet(28) " + driver.powerSet(28) + ", powerGet " + driver.powerGet()
                    + "; frequencyModeSet(2) " + driver.frequencyModeSet(2) + ", frequencyModeGet " + driver.frequencyModeGet());
            System.out.println("   hardware " + driver.hardwareVerGet() + ", firmware " + driver.firmwareVerGet() + ", lib " + driver.getLibVer());
            System.out.println("   powerOff " + driver.powerOff());
        }
    }

}
