package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reading a mail message whose header and body are quoted-printable (F12).
 */
@RunWith(RobolectricTestRunner.class)
public class MailMessageTest {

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
}
