/*
 * Checks CommandCodec in both directions. It encodes only the set fields of a command into one
 * text line. It reads a settings reply back into a command object and sorts other replies into
 * status, data, metadata and notification responses. Both malformed lines shown are rejected with
 * the same message. Replies are comma-separated Key:Value pairs, or bare comma-separated values
 * for data, and the callback given to parseMessage may be null.
 */
package com.zebra.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CommandCodecTest {

    @Test
    public void encodesCommandAndDecodesSettingsReply() {
        AntennaConfigCommand command = new AntennaConfigCommand();
        command.setPower((short) 270);
        command.setTari(25000);
        // Only the set fields appear, power before tari, followed by a newline; the unset link
        // profile index and select flag are left out.
        assertEquals("setantennaconfiguration .power 270 .tari 25000\n", CommandCodec.format(command));

        // In CURRENT mode the prefix is the command name with .noexec and no settings, which is
        // the form the settings reply below echoes.
        assertEquals("setantennaconfiguration .noexec\n",
                CommandCodec.buildPrefix(CommandType.COMMAND_SETANTENNACONFIGURATION, CommandMode.CURRENT));
        Response reply = CommandCodec.parseMessage(
                "Command:setantennaconfiguration .noexec .power 300 .linkprofileindex 2 .tari 12500 .doselect,Status:OK",
                null);
        // A reply echoing a settings command decodes into that command's own class, which is also
        // a Response.
        AntennaConfigCommand current = (AntennaConfigCommand) reply;
        assertEquals(300, current.getPower());
        assertEquals(2, current.getLinkProfileIndex());
        assertEquals(12500, current.getTari());
        // The decoded settings encode back as a command, without the query's ".noexec".
        assertEquals("setantennaconfiguration .power 300 .linkprofileindex 2 .tari 12500 .doselect\n",
                CommandCodec.format(current));

        // Upper-case SL maps onto its enum constant, and .defaults is read but not encoded back.
        QueryParamsCommand query = (QueryParamsCommand) CommandCodec.parseMessage(
                "Command:setqueryparams .noexec .defaults .queryselect SL .querysession s2 .population 30,Status:OK",
                null);
        assertSame(QuerySelect.SL, query.getQuerySelect());
        assertSame(QuerySession.S2, query.getQuerySession());
        // encode writes enum values in lowercase and, unlike format, adds no trailing newline.
        assertEquals("setqueryparams .queryselect sl .querysession s2 .population 30", query.encode());
    }

    @Test
    public void decodesStatusDataAndNotificationReplies() {
        StatusResponse error = (StatusResponse) CommandCodec.parseMessage("Command:setattr,Status:Invalid attnum", null);
        assertEquals("setattr", error.getCommandName());
        assertEquals("Invalid attnum", error.getStatus());
        // Any status text other than OK counts as failure.
        assertFalse(error.isSuccess());
        assertTrue(((StatusResponse) CommandCodec.parseMessage("Command:setattr,Status:OK", null)).isSuccess());

        final List<Response> received = new ArrayList<Response>();
        Response data = CommandCodec.parseMessage("E28011606000020D6D36A1BA,-52,1", new ResponseCallback() {
            public void onResponse(Response response) {
                received.add(response);
            }
        });
        // A line with no Key: header is data, and its values stay strings split at commas, with
        // signs kept.
        assertArrayEquals(new String[] {"E28011606000020D6D36A1BA", "-52", "1"}, ((DataResponse) data).getValues());
        assertEquals(1, received.size());
        // The callback receives exactly the object that parseMessage returns, and only once.
        assertSame(data, received.get(0));

        MetadataResponse version = (MetadataResponse) CommandCodec.parseMessage(
                "Command:getversion,Model:X1,Firmware:2.1.4", null);
        assertEquals("getversion", version.getCommandName());
        // The key is asked for in lowercase even though the reply writes Firmware.
        assertEquals("2.1.4", version.getValue("firmware"));

        NotificationResponse trigger = (NotificationResponse) CommandCodec.parseMessage(
                "Notification:TriggerEvent,Trigger:pressed", null);
        assertEquals("TriggerEvent", trigger.getName());
        assertEquals("pressed", trigger.getValue("Trigger"));
    }

    @Test
    public void rejectsMalformedMessages() {
        // No header and no comma; a "Command" header without a colon.
        for (String message : new String[] {"garbage", "Command setattr,Status:OK"}) {
            try {
                CommandCodec.parseMessage(message, null);
                fail(message);
            } catch (RuntimeException expected) {
                assertEquals("Error in parsing", expected.getMessage());
            }
        }
    }

}
