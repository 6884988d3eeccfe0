/*
 * Checks that VoiceKeys matches ids case-sensitively and rejects null, that an extra such as
 * "Attention" is known but not core, and that the core count equals the catalogue size minus the
 * extras.
 */
package space.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VoiceKeysTest {
    @Test public void coreIsTheCatalogueWithoutExtras() {
        assertTrue(VoiceKeys.known("TurnLeft"));
        assertTrue("silent ids are known", VoiceKeys.known("Ahead"));
        assertFalse(VoiceKeys.known("turnleft"));
        assertFalse(VoiceKeys.known(null));
        assertTrue(VoiceKeys.core("300"));
        assertTrue(VoiceKeys.known("Attention"));
        assertFalse(VoiceKeys.core("Attention"));
        assertEquals(VoiceKeys.TEXT.size() - VoiceKeys.EXTRA.length, VoiceKeys.coreCount());
    }
}
