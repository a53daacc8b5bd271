package com.milerel.kclientlibv40;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//---------------------------------------------------------------------------------
// OutgoingMailMessage class
//---------------------------------------------------------------------------------
public class OutgoingMailMessage
    {
    /**
     * Builds a MIME message as text. Header values are written exactly as they are stored.
     */
    String from = "";
    String to = "";
    String cc = "";
    String subject = "";
    String body = "";
    int attachmentCount = 0;
    /**
     * Paths are joined with "\r" and split on it again in writeMessage, so a path containing "\r"
     * would split into two.
     */
    String attachmentPaths = "";
    
    //------------------------------------------------------------------------------
    // setFrom
    //------------------------------------------------------------------------------
    public void setFrom(String fromName, String fromAddress)
        {
        from = "";
        if ( !fromName.equals("") )
            from += "\"" + fromName + "\" ";
        from += "<" + fromAddress + ">";
        }

    //------------------------------------------------------------------------------
    // addTo
    //------------------------------------------------------------------------------
    public void addTo(String toName, String toAddress)
        {
        // Add a comma on the end of existing "To" list
        if ( !to.equals("") )
            to += ",\r\n\t";

        // Each further recipient is folded onto a continuation line with CRLF plus tab after the
        // comma.
        if ( !toName.equals("") )
            to += "\"" + toName + "\" ";
        to += "<" + toAddress + ">";
        }

    //------------------------------------------------------------------------------
    // addCc
    //------------------------------------------------------------------------------
    public void addCc(String ccName, String ccAddress)
        {
        // Add a comma on the end of existing "Cc" list
        if ( !cc.equals("") )
            cc += ",\r\n\t";

        if ( !ccName.equals("") )
            cc += "\"" + ccName + "\" ";
        cc += "<" + ccAddress + ">";
        }

    //------------------------------------------------------------------------------
    // setSubject
    //------------------------------------------------------------------------------
    public void setSubject(String subject)
        {
        this.subject = subject;
        }

    //------------------------------------------------------------------------------
    // setBody
    //------------------------------------------------------------------------------
    public void setBody(String body)
        {
        this.body = body;
        }

    //------------------------------------------------------------------------------
    // addAttachment
    //------------------------------------------------------------------------------
    public void addAttachment(String attachmentPath)
        {
        // Ignore zero length names
        if ( !attachmentPath.equals("") )
            {
            // Empty paths are not counted, which keeps attachmentCount equal to the number of
            // fields.
            if ( attachmentCount == 0 )
                attachmentPaths = attachmentPath;
            else
                attachmentPaths += "\r" + attachmentPath;

            ++attachmentCount;
            }
        }        

    //------------------------------------------------------------------------------
    // writeMessage
    //------------------------------------------------------------------------------
    public String writeMessage(Writer sw)
        {
        // Returns "" on success, otherwise an error text. Output already written stays in sw, and
        // sw is neither flushed nor closed here.
        String result = "";
        try
            {
            
            // Write the main headers
            sw.write("From: " + from + "\r\n");
            sw.write("To: " + to + "\r\n");
            // The Cc header is written even when empty.
            sw.write("Cc: " + cc + "\r\n");
            // Each UTF-8 byte becomes one ISO-8859-1 char, so "é" becomes the two chars "Ã©". The
            // writer's encoding decides which bytes reach the output.
            sw.write("Subject: " + new String(CUtil.toUtf8Bytes(subject), Charset.forName("ISO-8859-1")) + "\r\n");
            // Uses English day and month names and the default time zone. Z writes the offset, for example +0100.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            sw.write("Date: " + formatter.format(new Date()) + "\r\n");
            sw.write("Importance: Normal\r\n");
            sw.write("X-Mailer: " + "Kalipso E-Mail" + "\r\n");
            sw.write("X-MSMail-Priority: Normal\r\n");
            sw.write("X-Priority: 3 (Normal)\r\n");
            sw.write("MIME-Version: 1.0\r\n");

            // If we have attachments, we need to use a boundary to separate the parts
            String boundary = "";
            // The boundary comes from uptime in hex, for example 255000 ms gives "...000_3e418".
            // Without attachments the message is single-part with no boundary.
            if ( attachmentCount > 0 )
                {
                // Create a "unique" string to use as the boundary so we don't conflict with
                // our content, attachments, etc.
                boundary = "CSmtpMsgPart123X456_000_" + Long.toHexString(CUtil.uptimeMillis());
                sw.write("Content-Type: multipart/mixed;\r\n\tboundary=\"" + boundary + "\"\r\n");                    

                // Need to print a text-only message that is displayed by non-mime clients
                sw.write("\r\nThis is a multipart message in MIME format\r\n");                    
                }                

            // If we have a multipart message, write the boundary separator for the body part
            if ( boundary.length() > 0 )
                {
                // Beginning boundary has two dashes on it, terminating boundary has two more
                sw.write("\r\n--");
                sw.write(boundary);
                sw.write("\r\n");                    
                }

            // Use text/html or text/plain depending on the message content
            String contentType = CUtil.startsWithIgnoreCase(body, "<html>") ? "text/html" : "text/plain";
            sw.write("Content-Type: ");
            sw.write(contentType);
            sw.write(";\r\n\tcharset=\"" + "UTF-8" + "\"");
            sw.write("\r\n");

            // Base64.CRLF breaks the output into lines ending with CRLF.
            String b64Body = Base64.encodeToString(CUtil.toUtf8Bytes(body), Base64.CRLF);
            b64Body = b64Body.replace("\r\n.", "\r\n..");  // Byte-stuff...
            sw.write("Content-Transfer-Encoding: base64");
            sw.write("\r\n\r\n");

            // Write the contents of the body
            sw.write(b64Body);

            // Loop through each attachment to read it in and encode it so we can spit it out
            for (int x=0; x<attachmentCount; ++x)
                {
                // Get attachment filename
                String fileName = CUtil.getField(attachmentPaths, x, '\r');

                // Create file instance and make sure it exists
                File attachmentFile = new File(fileName.replace('\\','/'));
                // Stops at the first missing file. Earlier parts have already been written to sw.
                if ( !attachmentFile.exists() )
                    {
                    result = "File \"" + fileName + "\" not found!";
                    return result;
                    }

                // Get length of the file in bytes
                int fileLength = (int)attachmentFile.length();
                // The whole file is read into memory, and its length is cast to int.
                byte[] attachmentData = new byte[fileLength];

                // Open the file... used when reading the input data
                FileInputStream fs;
                try
                    {
                    fs = new FileInputStream(attachmentFile);
                    }
                catch (Exception ex)
                    {
                    result = "Error opening file \"" + fileName + "\"";
                    return result;
                    }

                // Read in the binary data
                try
                    {
                    // One read call must return the full length, otherwise it is reported as an
                    // error.
                    int bytesRead = fs.read(attachmentData, 0, fileLength);
                    if ( bytesRead != attachmentData.length )
                        {
                        result = "Error reading data from file \"" + fileName + "\"\r\n" +
                        "Didn't read entire file contents";
                        return result;
                        }
                    fs.close();
                    }
                catch (Exception ex)
                    {
                    result = "Error reading data from file \"" + fileName + "\"\r\n" + ex.getMessage();
                    return result;
                    }
                finally
                    {
                    try { fs.close(); } catch (IOException ignored) { }
                    }

                // If we have a boundary defined, then we need to write the end of the last part
                if ( boundary.length() > 0 )
                    sw.write("\r\n--" + boundary + "\r\n");

                // Send the attachment, then base64(binary file contents)
                sw.write("Content-Type: " + "application/octet-stream");
                // Only the last path element is used as the name.
                sw.write(";\r\n\tname=\"" + attachmentFile.getName() + "\"\r\n");
                sw.write("Content-Transfer-Encoding: base64\r\n");
                sw.write("Content-Disposition: attachment;\r\n\tfilename=\"" + attachmentFile.getName() + "\"\r\n\r\n");
                String b64Attachment = Base64.encodeToString(attachmentData, Base64.CRLF);
                b64Attachment = b64Attachment.replace("\r\n.", "\r\n..");
                sw.write(b64Attachment);
                }

            // The closing delimiter carries the extra trailing "--".
            if ( boundary.length() > 0 )
                sw.write("\r\n--" + boundary + "--\r\n");
            }
        catch (IOException ex)
            {
            result = "Writer Error: " + ex.getMessage();
            }

        return result;
        }
    }
