package cn.belvivia.sc33ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModCmdTest {
    private Process relay;

    @After public void tearDown() throws Exception { if (relay != null) { relay.destroy(); relay.waitFor(); } }

    @Test public void nextIdRisesAboveLastIdAndEveryIdHandedOut() {
        long a = ModCmd.nextId(41), b = ModCmd.nextId(41), c = ModCmd.nextId(1);
        // Ids rise above both the given last id and every id already handed out, so nextId(1)
        // still beats the two earlier results.
        assertTrue(a + " " + b + " " + c, a > 41 && b > a && c > b);
        // When the last id is ahead of all issued ids, the result is simply last id + 1.
        assertEquals(c + 11, ModCmd.nextId(c + 10));
    }

    @Test public void sendRemoteGivesTheRelaysError() throws Exception {
        relay = StandIns.relay(new File("target/no-relay-dir"));   // a relay that can't queue answers 500
        // The relay's failure comes back as a returned message, not an exception.
        assertEquals("远端 HTTP 500", ModCmd.sendRemote(1, "sign", null));
    }
}
