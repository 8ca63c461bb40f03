/*
 * Checks FortinProtocol through the AntennaProtocol type, which maps starter model codes to names
 * and sets the protocol selection, and checks the bits-string helper.
 */
package app.com.lightwave.connected.models.protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.com.lightwave.connected.utils.BinaryOperationHelper;

@RunWith(RobolectricTestRunner.class)
public class StarterModelTablesTest {

    @Test
    public void modelCodesMapInEitherCaseAndUnknownCodesGiveNull() {
        AntennaProtocol protocol = new FortinProtocol();
        // Lower case "b0" and upper case "C2" both map, so the code lookup ignores case.
        assertEquals("EVO-ALL", protocol.getCurrentRemoteStarterModel("b0"));
        assertEquals("DC2", protocol.getCurrentRemoteStarterModel("C2"));
        assertNull(protocol.getCurrentRemoteStarterModel("ff"));
    }

    @Test
    public void protocolIsInitializedOnlyOnceAModelIsChosen() {
        AntennaProtocol protocol = new FortinProtocol();
        assertFalse(protocol.isInitialized());
        // Only choosing a model by name marks the protocol initialized.
        protocol.setCurrentRemoteStarterModel("EVO-ONE");
        assertTrue(protocol.isInitialized());
        // The model "EVO-ONE" selects "Fortin 2".
        assertEquals("Fortin 2", protocol.getProtocolSelection());
    }

    @Test
    public void bitsStringKeepsLeadingZerosAndNegativeBytes() {
        // Each byte gives eight bits: 5 becomes 00000101 with its leading zeros kept, and 0xFF,
        // which is -1 as a byte, becomes 11111111 with no sign extension.
        assertEquals("0000010111111111",
                new String(BinaryOperationHelper.bytesToBitsString(new byte[]{5, (byte) 0xFF})));
    }
}
