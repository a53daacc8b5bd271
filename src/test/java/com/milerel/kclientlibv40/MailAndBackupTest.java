package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Reading a mail message whose header and body are quoted-printable (F12), and the backup and
 * restore of an attached SQLite database (B7).
 */
@RunWith(RobolectricTestRunner.class)
public class MailAndBackupTest {

    private static List<String> codes(SqlDatabase db, String table) {
        SqlResultSet rs = new SqlResultSet(db);
        assertTrue(rs.execute("Select CODE From " + table + " Order By CODE"));
        List<String> codes = new ArrayList<>();
        while (rs.moveNext()) codes.add(rs.getString(0));
        rs.freeTable();
        return codes;
    }

    @Test
    public void quotedPrintableHeaderAndBodyAreDecoded() {
        MailMessage msg = new MailMessage();
        assertEquals("", msg.readFromReader(new StringReader(
                "From: shop@example.org\r\n"
                + "Subject: =?ISO-8859-1?Q?Ol=E1_mundo?= !\r\n"
                + "Content-Type: text/plain; charset=\"UTF-8\"\r\n"
                + "Content-Transfer-Encoding: quoted-printable\r\n"
                + "\r\n"
                + "Caf=C3=A9 com a=\r\n=C3=A7=C3=BAcar 1+1=3D2")));

        // In a Q word "_" is a space; in the body "=" before a line end joins the lines.
        assertEquals("Olá mundo !", msg.getSubject());
        assertEquals("Café com açúcar 1+1=2", msg.getBody(new StringHolder(""), ""));
    }

    @Test
    public void attachedDatabaseIsBackedUpAndRestoredByName() {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "db" + System.nanoTime());
        dir.mkdirs();
        SqlDatabase data = new SqlDatabase();
        assertTrue(data.open(new File(dir, "data.db").getPath(), "", 1000, false, false));
        CDadosCarregados.attachmentDatabase = data;
        assertEquals("", CDadosCarregados.attachDatabase("STK", new File(dir, "stock.db").getPath(), ""));
        SqlResultSet rs = new SqlResultSet(data);
        assertTrue(rs.execute("Create Table STK.STOCK(CODE NTEXT)"));
        assertTrue(rs.execute("Insert Into STK.STOCK Values('A')"));
        String backup = new File(dir, "stock.bak").getPath();

        assertTrue(data.copyDatabase("STK", backup, true, false));
        assertTrue(rs.execute("Insert Into STK.STOCK Values('B')"));
        assertEquals(List.of("A", "B"), codes(data, "STK.STOCK"));

        SqlDatabase copy = new SqlDatabase();
        assertTrue(copy.open(backup, "", 1000, false, false));
        assertEquals(List.of("A"), codes(copy, "STOCK"));
        copy.close();

        // Restoring brings back the rows of the backup; a name that is not attached fails.
        assertTrue(data.copyDatabase("STK", backup, false, true));
        assertEquals(List.of("A"), codes(data, "STK.STOCK"));
        assertFalse(data.copyDatabase("NONE", backup, true, false));
        assertEquals("", CDadosCarregados.detachDatabase("STK"));
        data.close();
    }
}
