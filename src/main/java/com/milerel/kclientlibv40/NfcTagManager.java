/*
 * Drives NFC for the app's form dialogs through the Android NfcAdapter. startNfc must succeed
 * first: it keeps the adapter and enables foreground dispatch, so tag intents are delivered to the
 * form. handleIntent takes such an intent, stores the latest tag in w_tag, runs actions of dialogs
 * found by flag and copies received NDEF messages to a target. A pending NDEF message is either
 * pushed to another device or written to each tag that appears, as w_pushMode selects. The tag
 * readers and writers act on w_tag by type: 1 MifareClassic, 2 MifareUltralight, 3 ISO15693 via
 * NfcV. String results are empty on success, else an error text.
 */
package com.milerel.kclientlibv40;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;
import android.os.Handler;
import android.os.Parcelable;

public class NfcTagManager
{
    /**
     * Non-null only while NFC is usable: startNfc leaves it null when the device has no adapter,
     * NFC is off or setup throws, and stopNfc clears it. Most public methods answer "Not connected
     * to NFC device!" while it is null.
     */
    NfcAdapter      w_adapter   = null;
    /**
     * Name of the target that handleIntent fills with received NDEF data; set by startNfc and
     * skipped when null or empty.
     */
    private String  targetId;

    /**
     * Message built by pushMessage or setWriteMessage from a string of raw bytes; resetPushState
     * drops it.
     */
    private NdefMessage w_pendingMessage = null;
    private int         w_pushMode = 0;     //0 = none, 1 = pushing ndef message, 2 = writing to tag


    /**
     * Activity used for dispatch and push calls, taken from startNfc and replaced by each
     * resumeNfc. stopNfc instead disables dispatch on CDadosCarregados.currentForm.
     */
    private CMyFormDlg w_form       = null;
    /**
     * Last tag delivered to handleIntent. Nothing here clears it, so reads and writes keep using
     * it after the tag is taken away, and an absent tag then shows up as an exception from the
     * tech object.
     */
    private Tag        w_tag        = null;

    //===========================================================================================
    // public methods
    //===========================================================================================

    public String startNfc(CMyFormDlg dlg, String targetDataId)
    {
        String result = "";
        // getDefaultAdapter returns null on a device without NFC hardware; a present but disabled
        // adapter is also refused below, so the field is kept only when it can be used.
        w_adapter = NfcAdapter.getDefaultAdapter(dlg);

        if (w_adapter == null)
            result = "Failed to initialize nfc device, or no nfc device available!";
        else if (!w_adapter.isEnabled())
        {
            result = "NFC is disabled!";
            w_adapter = null;
        }
        else
        {
            targetId = targetDataId;    //can be null

            w_form = dlg;

            try
            {
                // The PendingIntent restarts this same form class with FLAG_ACTIVITY_SINGLE_TOP,
                // so when the form is on top a discovered tag arrives at the running instance as a
                // new intent instead of opening another copy.
                m_pendingIntent = PendingIntent.getActivity(dlg, 0, new Intent(dlg, dlg.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),0);
                // With both the filters and the tech lists null, the foreground form receives
                // every tag, delivered as ACTION_TAG_DISCOVERED.
                w_adapter.enableForegroundDispatch(dlg, m_pendingIntent, null, null);   //null is default filters
                // Clears any push message for this activity, so nothing is pushed until
                // pushMessage sets one.
                w_adapter.setNdefPushMessage(null, dlg);
            }
            catch (Exception e)
            {
                // Dropping the adapter on failure makes every later call report not connected
                // instead of using a half set-up adapter.
                w_adapter = null;
                result = CUtil.describeException(e);
            }
        }

        return result;
    }


    public String stopNfc()
    {
        if (w_adapter != null)
        {
            try
            {
                // Errors are ignored so that the push state is still reset and the adapter
                // released below.
                w_adapter.disableForegroundDispatch(CDadosCarregados.currentForm);
            }
            catch(Exception e)
            {
            }

            // Must run before the adapter is cleared: with w_adapter null, resetPushState only
            // returns its error and leaves mode and message set.
            resetPushState();
            w_adapter = null;
        }

        return "";
    }


    public void pauseNfc(CMyFormDlg dlg)
    {
        if (w_adapter != null)
        {
            // m_pendingIntent is set when startNfc or resumeNfc enables dispatch and is cleared
            // here, so a second pause skips the disable call.
            if (m_pendingIntent != null)
            {
                try
                {
                    // Dispatch is disabled on w_form, the form that enabled it, rather than on the
                    // dlg argument.
                    w_adapter.disableForegroundDispatch(w_form);
                }
                catch(Exception e)
                {
                }

                m_pendingIntent = null;
            }

            //suspend pushing any message
            try
            {
                // Only the adapter registration is removed; w_pushMode and w_pendingMessage stay,
                // so resumeNfc can register the same message again.
                w_adapter.setOnNdefPushCompleteCallback(null, w_form);
                w_adapter.setNdefPushMessage(null, dlg);
            }
            catch(Exception e)
            {
            }
        }
    }

    public void resumeNfc(CMyFormDlg dlg)
    {
        if (w_adapter != null)
        {
            // The resumed dialog becomes the activity for this and all later dispatch and push
            // calls.
            w_form = dlg;

            try
            {
                // A fresh PendingIntent is built for the resumed form, matching the one startNfc
                // creates.
                m_pendingIntent = PendingIntent.getActivity(w_form, 0, new Intent(w_form, w_form.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),0);
                w_adapter.enableForegroundDispatch(w_form, m_pendingIntent, null, null);   //null is default filters
            }
            catch(Exception e)
            {
            }

            //resume push operation
            try
            {
                // Only mode 1 has an adapter registration to restore; in mode 2 the write happens
                // in handleIntent when the next tag arrives, so nothing is needed here.
                if (w_pushMode == 1)
                {
                    w_adapter.setNdefPushMessage(w_pendingMessage, w_form);
                    w_adapter.setOnNdefPushCompleteCallback(new NfcAdapter.OnNdefPushCompleteCallback()
                    {
                        @Override
                        public void onNdefPushComplete(NfcEvent event)
                        {
                            // On completion the dialog holding the flag "N_(4)" is looked up, and
                            // its action is run through that dialog's uiHandler; with no such
                            // dialog the event is dropped.
                            final CMyFormDlg dlg = CMyFormDlg.findDialogByFlag("N_(4)");
                            if (dlg != null)
                                CUtil.runOnUiThread(true, dlg.uiHandler, new Refreshable()
                                {
                                    @Override
                                    public void refresh()
                                    {
                                        //notify the form that the nfc action completed
                                        new ActionExecutor(new Handler(), dlg).runAction(dlg.formId, -2, "N_(4)");
                                    }
                                });
                        }
                    }, w_form);
                }
            }
            catch (Exception e)
            {
            }
        }
    }


    public String resetPushState()
    {
        String result = "";

        if (w_adapter == null)
            result = "Not connected to NFC device!";
        else
        {
            // In mode 1 the push message and its callback are removed from w_form; mode 2
            // registers nothing with the adapter, so for it only the fields below are reset.
            if (w_pushMode == 1)    //pushing nfc message
            {
                w_adapter.setOnNdefPushCompleteCallback(null, w_form);
                w_adapter.setNdefPushMessage(null, w_form);
            }
            else if (w_pushMode == 2)    //writing tag
            {
            }

            // Mode and message are cleared in every case, so a write mode set earlier stops
            // writing to later tags.
            w_pushMode = 0;
            w_pendingMessage = null;
        }

        return result;
    }


    public String setWriteMessage(String nfcData)
    {
        String result = "";

        if (w_adapter == null)
            result = "Not connected to NFC device!";
        else
        {
            // Any active push is cancelled first, so push and write modes do not overlap.
            resetPushState();

            try
            {
                // nfcData carries the raw bytes of a complete NDEF message; if NdefMessage cannot
                // parse them the method returns early with an error, leaving mode 0 from the reset
                // above.
                byte[] data = CUtil.stringToBytes(nfcData);
                w_pendingMessage = new NdefMessage(data);
            }
            catch(Exception e)
            {
                return "Invalid NDef Message!\r\n" + CUtil.describeException(e);
            }

            // Mode 2 stays set after a write, so handleIntent writes the same message to every
            // later tag until resetPushState, pushMessage or another call here replaces it.
            w_pushMode = 2;
            // A tag seen earlier is written at once; if it is no longer in range, writeTag's
            // failure is swallowed and the write waits for the next tag.
            if (w_tag != null)
                writeTag(w_tag, w_pendingMessage);
        }

        return result;
    }


    private void writeTag(Tag tag, NdefMessage msg)
    {
        // Ndef.get returns null for a tag without NDEF support, in which case nothing is written
        // and nothing is reported.
        Ndef ndef = Ndef.get(tag);
        if (ndef != null)
        {
            try
            {
                // Connect, write and close run in this order on the one Ndef object; the write
                // fails unless connected.
                ndef.connect();
                ndef.writeNdefMessage(msg);
                ndef.close();

                //trigger the action complete event
                final CMyFormDlg dlg = CMyFormDlg.findDialogByFlag("N_(4)");
                // The "N_(4)" dialog is notified only after a successful write, through its
                // uiHandler as for a completed push.
                if (dlg != null)
                    CUtil.runOnUiThread(true, dlg.uiHandler, new Refreshable()
                    {
                        @Override
                        public void refresh()
                        {
                            //notify the form that the nfc action completed
                            new ActionExecutor(new Handler(), dlg).runAction(dlg.formId, -2, "N_(4)");
                        }
                    });
            }
            catch (Exception e)
            {
                // On any failure the connection is closed quietly and no error reaches the caller
                // or the form.
                try
                {
                    ndef.close();
                }
                catch (Exception e1)
                {
                }
            }
        }
    }

    public String pushMessage(String nfcData)
    {
        String result = "";
        if (w_adapter == null)
            result = "Not connected to NFC device!";
        else
        {
            // Resetting first removes an older push or write mode before the new message is set.
            resetPushState();  //clear first
            try
            {
                // As in setWriteMessage, nfcData holds the raw bytes of a whole NDEF message; a
                // parse failure comes back as the exception text.
                byte[] data = CUtil.stringToBytes(nfcData);
                w_pendingMessage = new NdefMessage(data);

                // The message is registered for w_form and is pushed when another NFC device comes
                // near while that form is in the foreground.
                w_adapter.setNdefPushMessage(w_pendingMessage, w_form);
                w_adapter.setOnNdefPushCompleteCallback(new NfcAdapter.OnNdefPushCompleteCallback()
                {
                    @Override
                    public void onNdefPushComplete(NfcEvent event)
                    {
                        final CMyFormDlg dlg = CMyFormDlg.findDialogByFlag("N_(4)");
                        if (dlg != null)
                            CUtil.runOnUiThread(true, dlg.uiHandler, new Refreshable()
                            {
                                @Override
                                public void refresh()
                                {
                                    //notify the form that the nfc action completed
                                    new ActionExecutor(new Handler(), dlg).runAction(dlg.formId, -2, "N_(4)");
                                }
                            });
                    }
                }, w_form);

                // Set last, so if any call above throws, mode stays 0 and resumeNfc will not
                // restore the push.
                w_pushMode = 1; //mark as 'pushing nfc' mode
            }
            catch(Exception e)
            {
                result = CUtil.describeException(e);
            }
        }

        return result;
    }

    public void handleIntent(Intent intent)
    {
        //handle ndef, tag and tech discovery
        Tag tag = null;
        // intent.getAction() must not be null. All three discovery actions run the action of the
        // dialog with flag "N_(1)" and save the tag; other actions leave w_tag unchanged and write
        // nothing.
        if (intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED))
        {
            //trigger the tag discovered event
            final CMyFormDlg dlg = CMyFormDlg.findDialogByFlag("N_(1)");
            // Unlike push completion, the action runs directly on the calling thread rather than
            // through runOnUiThread.
            if (dlg != null)
                new ActionExecutor(new Handler(), dlg).runAction(dlg.formId, -2, "N_(1)");

            //save the received messages to the target if one is set
            if ((targetId != null) && (!targetId.equals("")))
            {
                // Received messages go to the dialog with flag "N_(3)"; with no such dialog they
                // are dropped.
                final CMyFormDlg n_form = CMyFormDlg.findDialogByFlag("N_(3)");
                if (n_form != null)
                {
                    // EXTRA_NDEF_MESSAGES holds the NdefMessage array read from the tag, or null
                    // when absent.
                    Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                    if (rawMsgs != null)
                    {
                        for (int i = 0; i < rawMsgs.length; i++)
                        {
                            NdefMessage msg = (NdefMessage) rawMsgs[i];
                            if (msg != null)
                            {
                                // Each message is serialized back to its raw bytes and turned into
                                // a string; SetTarget and the "N_(3)" action then run once per
                                // message.
                                String data = CUtil.bytesToStringAll(msg.toByteArray());
                                n_form.SetTarget(targetId, data, true, true, null);

                                new ActionExecutor(new Handler(), n_form).runAction(n_form.formId, -2, "N_(3)");
                            }
                        }
                    }
                }
            }

            // Each discovery replaces w_tag, even with null if the intent carries no tag.
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            w_tag = tag;  //reset tag
        }
        else if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED))
        {
            final CMyFormDlg dlg = CMyFormDlg.findDialogByFlag("N_(1)");
            if (dlg != null)
                new ActionExecutor(new Handler(), dlg).runAction(dlg.formId, -2, "N_(1)");

            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            w_tag = tag;  //reset tag
        }
        else if (intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED))
        {
            final CMyFormDlg dlg = CMyFormDlg.findDialogByFlag("N_(1)");
            if (dlg != null)
                new ActionExecutor(new Handler(), dlg).runAction(dlg.formId, -2, "N_(1)");

            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            w_tag = tag;  //reset tag
        }

        // In write mode every discovered tag gets the pending message, whichever of the three
        // actions delivered it.
        if ((tag != null) && (w_pushMode == 2)) //writing tag
            writeTag(tag, w_pendingMessage);
    }

    public String detectTagType(IntHolder nfcTagType)
    {
        String result;

        if (w_adapter == null)
            result = "Not connected to NFC device!";
        else
        {
            if (w_tag == null)
                result = "No tag present!";
            else
            {
                // The unsupported message is the default, cleared only when a known tech matches;
                // nfcTagType is left untouched in that case.
                result = "Unknown tag type or tag type is currently not supported by Kalipso!";
                // The first tech in getTechList that is one of the three supported wins. For
                // example a list of NfcA, MifareClassic, NdefFormatable gives 1.
                for (String t : w_tag.getTechList())
                {
                    if (t.equals(MifareClassic.class.getName()))
                    {
                        nfcTagType.value = 1;  //Mifare Classic
                        result = "";
                        break;
                    }
                    else if (t.equals(MifareUltralight.class.getName()))
                    {
                        nfcTagType.value = 2;    //Mifare Ultralight
                        result = "";
                        break;
                    }
                    else if (t.equals(NfcV.class.getName())) //ISO15693
                    {
                        nfcTagType.value = 3;  //ISO15693
                        result = "";
                        break;
                    }
                }
            }
        }

        return result;
    }

    public String readTagId(int nfcTagType, StringHolder nfcTagId)
    {
        String result;

        if (w_adapter == null)
            result = "Not connected to NFC device!";
        else
        {
            if (w_tag == null)
                result = "No tag present!";
            else if (nfcTagType == 1)
            {
                // Each type first checks that the saved tag offers the requested tech; the ID is
                // then the tag UID bytes made a string and hex-encoded by CUtil, the same for all
                // three types.
                if (MifareClassic.get(w_tag) != null)
                {
                    nfcTagId.value = CUtil.stringToHex(CUtil.bytesToStringAll(w_tag.getId()));
                    result = "";
                }
                else
                    result = "Tag is not Mifare Classic!";
            }
            else if (nfcTagType == 2)
            {
                if (MifareUltralight.get(w_tag) != null)
                {
                    nfcTagId.value = CUtil.stringToHex(CUtil.bytesToStringAll(w_tag.getId()));
                    result = "";
                }
                else
                    result = "Tag is not Mifare Ultralight!";
            }
            else if (nfcTagType == 3)
            {
                if (NfcV.get(w_tag) != null)
                {
                    nfcTagId.value = CUtil.stringToHex(CUtil.bytesToStringAll(w_tag.getId()));
                    result = "";
                }
                else
                    result = "Tag is not ISO15693!";
            }
            else
                result = "Unknown tag type or tag type is currently not supported by Kalipso!";
        }

        return result;
    }



    public String readTagData(int nfcTagType, int startPage, int length, StringHolder data)
    {
        //MifareClassic = 16 bytes/block
        //MifareUltralight = 4 bytes/page, read 4 pages at a time
        //ISO15693 = 4 bytes/block

        String result;

        if (w_adapter == null)
            result = "Not connected to NFC device!";
        else
        {
            if (w_tag == null)
                result = "No tag present!";
            else if (nfcTagType == 1)
            {
                // Here startPage is a block number. Key A with the default key is tried once, for
                // the sector of the start block; a failed attempt is ignored and then shows as
                // readBlock throwing.
                MifareClassic nfc = MifareClassic.get(w_tag);
                if (nfc != null)
                {
                    data.value = "";
                    try
                    {
                        int block = (startPage);
                        nfc.connect();
                        try
                        {
                            int sector = nfc.blockToSector(block);
                            nfc.authenticateSectorWithKeyA(sector, MifareClassic.KEY_DEFAULT);
                        }
                        catch (Exception e)
                        {
                        }

                        // length is a byte count; each readBlock returns 16 bytes, of which only
                        // the needed ones are kept. Example: startPage 1, length 40 reads blocks 1
                        // and 2 for 32 bytes, skips trailer block 3, then takes 8 bytes of block
                        // 4.
                        while (length > 0)
                        {
                            byte[] t = nfc.readBlock(block);
                            data.value += CUtil.bytesToString(t, Math.min(16, length));
                            length -= Math.min(16, length);
                            block++;
                            // A sector trailer (keys and access bits: the last of 4 blocks, of 16
                            // from block 128) is skipped, as writeTagData skips it.
                            if ((block + 1) % (block < 128 ? 4 : 16) == 0)
                                block++;
                        }

                        nfc.close();
                        result = "";
                    }
                    catch (Exception e)
                    {
                        try
                        {
                            nfc.close();
                        }
                        catch (Exception e1)
                        {
                        }

                        result = CUtil.describeException(e);
                    }
                }
                else
                    result = "Tag is not Mifare Classic!";
            }
            else if (nfcTagType == 2)
            {
                MifareUltralight nfc = MifareUltralight.get(w_tag);
                if (nfc != null)
                {
                    data.value = "";
                    try
                    {
                        int page = startPage;
                        nfc.connect();
                        // readPages returns four pages, 16 bytes, at once, so page moves by 4.
                        // Example: length 20 takes 16 bytes from pages p to p+3, then 4 bytes from
                        // the read at p+4.
                        while (length > 0)
                        {
                            byte[] t = nfc.readPages(page);
                            data.value += CUtil.bytesToString(t, Math.min(16, length));
                            length -= Math.min(16, length);
                            page += 4;
                        }

                        nfc.close();
                        result = "";
                    }
                    catch (Exception e)
                    {
                        try
                        {
                            nfc.close();
                        }
                        catch (Exception e1)
                        {
                        }

                        result = CUtil.describeException(e);
                    }
                }
                else
                    result = "Tag is not Mifare Ultralight!";
            }
            else if (nfcTagType == 3)
            {
                NfcV nfc = NfcV.get(w_tag);
                if (nfc != null)
                {
                    data.value = "";
                    try
                    {
                        // The tag UID addresses every read command, so it is fetched once before
                        // the loop.
                        byte[] nfcID = w_tag.getId();
                        nfc.connect();

                        int block = startPage;
                        while (length > 0)
                        {
                            // Blocks are taken as 4 bytes each and read one at a time; length 10
                            // reads three blocks, keeping 4, 4 and 2 bytes.
                            byte[] t = readIso15693Block(nfc, block, nfcID);
                            data.value += CUtil.bytesToString(t, Math.min(4, length));
                            length -= Math.min(4, length);
                            block++;
                        }

                        nfc.close();
                        result = "";
                    }
                    catch (Exception e)
                    {
                        try
                        {
                            nfc.close();
                        }
                        catch (Exception e1)
                        {
                        }

                        result = CUtil.describeException(e);
                    }
                }
                else
                    result = "Tag is not ISO15693!";
            }
            else
                result = "Unknown tag type or tag type is currently not supported by Kalipso!";
        }

        return result;
    }




    public String writeTagData(int nfcTagType, int startPage, String nfcData)
    {
        String result;

        if (w_adapter == null)
            result = "Not connected to NFC device!";
        else
        {
            if (w_tag == null)
                result = "No tag present!";
            else if (nfcTagType == 1)
            {
                MifareClassic nfc = MifareClassic.get(w_tag);
                if (nfc != null)
                {
                    byte[] t;
                    int block = (startPage);
                    int offset = 0;
                    // length counts characters of nfcData, consumed in 16-character blocks. A last
                    // chunk shorter than 16 is merged into the block already on the tag: length 20
                    // writes 16 characters to startPage, then reads the next data block, replaces
                    // its first 4 bytes and writes it back.
                    int length = nfcData.length();
                    try
                    {
                        nfc.connect();
                        try
                        {
                            // Authentication with Key A and the default key is tried for the
                            // sector of startPage; if it fails, writeBlock throws and the error is
                            // returned.
                            int sector = nfc.blockToSector(startPage);
                            nfc.authenticateSectorWithKeyA(sector, MifareClassic.KEY_DEFAULT);
                        }
                        catch (Exception e)
                        {
                        }

                        while (length > 0)
                        {
                            if (length < 16)
                            {
                                t = nfc.readBlock(block);
                                //overwrite the start of the existing block data with the remaining bytes
                                byte[] copy = CUtil.stringToBytes(CUtil.mid(nfcData, offset, length));

                                System.arraycopy(copy, 0, t, 0, length);

                                offset += length;
                                length -= length;
                            }
                            else
                            {
                                t = CUtil.stringToBytes(CUtil.mid(nfcData, offset, 16));
                                offset += 16;
                                length -= 16;
                            }

                            // writeBlock takes a full 16-byte block, either a fresh chunk or the
                            // merged one.
                            nfc.writeBlock(block, t);
                            block++;
                            // The data goes on past a sector trailer (keys and access bits), which
                            // it would otherwise overwrite.
                            if ((block + 1) % (block < 128 ? 4 : 16) == 0)
                                block++;
                        }

                        nfc.close();
                        result = "";
                    }
                    catch (Exception e)
                    {
                        try
                        {
                            nfc.close();
                        }
                        catch (Exception e1)
                        {
                        }

                        result = CUtil.describeException(e);
                    }
                }
                else
                    result = "Tag is not Mifare Classic!";
            }
            else if (nfcTagType == 2)
            {
                MifareUltralight nfc = MifareUltralight.get(w_tag);
                if (nfc != null)
                {
                    byte[] t;
                    int page = startPage;
                    int offset = 0;
                    int length = nfcData.length();
                    try
                    {
                        nfc.connect();
                        while (length > 0)
                        {
                            // Ultralight pages are 4 bytes; a last chunk under 4 is merged.
                            // readPages returns 16 bytes, and the first 4 of them are the page
                            // being rewritten.
                            if (length < 4)
                            {
                                byte[] pages = nfc.readPages(page);
                                //overwrite the start of the existing page data with the remaining bytes
                                t = new byte[4];
                                System.arraycopy(pages, 0, t, 0, 4);

                                byte[] copy = CUtil.stringToBytes(CUtil.mid(nfcData, offset, length));

                                System.arraycopy(copy, 0, t, 0, length);

                                offset += length;
                                length -= length;
                            }
                            else
                            {
                                t = CUtil.stringToBytes(CUtil.mid(nfcData, offset, 4));
                                offset += 4;
                                length -= 4;
                            }

                            // writePage writes one page, so page advances by 1 here, unlike the
                            // 4-page step of readTagData.
                            nfc.writePage(page, t);
                            page++;
                        }

                        nfc.close();
                        result = "";
                    }
                    catch (Exception e)
                    {
                        try
                        {
                            nfc.close();
                        }
                        catch (Exception e1)
                        {
                        }

                        result = CUtil.describeException(e);
                    }
                }
                else
                    result = "Tag is not Mifare Ultralight!";
            }
            else if (nfcTagType == 3)
            {
                NfcV nfc = NfcV.get(w_tag);
                if (nfc != null)
                {
                    byte[] t;
                    // block is a byte, so it counts modulo 256; widened to int it is
                    // sign-extended, and the & 0xFF in the helpers restores the number, e.g.
                    // startPage 200 is held as -56 and sent as 200.
                    byte block = (byte) startPage;
                    int offset = 0;
                    int length = nfcData.length();
                    try
                    {
                        byte[] nfcID = w_tag.getId();
                        nfc.connect();
                        while (length > 0)
                        {
                            if (length < 4)
                            {
                                // The existing block is read back so that a last chunk under 4
                                // bytes keeps the remaining bytes already stored.
                                t = readIso15693Block(nfc, block, nfcID);
                                //overwrite the start of the existing block data with the remaining bytes
                                byte[] copy = CUtil.stringToBytes(CUtil.mid(nfcData, offset, length));

                                System.arraycopy(copy, 0, t, 0, length);

                                offset += length;
                                length -= length;
                            }
                            else
                            {
                                t = CUtil.stringToBytes(CUtil.mid(nfcData, offset, 4));
                                offset += 4;
                                length -= 4;
                            }
                            // Each write sends exactly one 4-byte block; the helper throws for any
                            // other size and the error is returned.
                            writeIso15693Block(nfc, block, t, nfcID);
                            block++;
                        }

                        nfc.close();
                        result = "";
                    }
                    catch (Exception e)
                    {
                        try
                        {
                            nfc.close();
                        }
                        catch (Exception e1)
                        {
                        }

                        result = CUtil.describeException(e);
                    }
                }
                else
                    result = "Tag is not ISO15693!";
            }
            else
                result = "Unknown tag type or tag type is currently not supported by Kalipso!";
        }

        return result;

    }




    //===========================================================================================
    // private methods
    //===========================================================================================

    private byte[] readIso15693Block(NfcV nfc, int block, byte[] nfcID) throws Exception
    {
        //read one block from the tag
        byte[] data;

        // Request frame: flags, command code, the 8-byte UID, block number, 11 bytes in all. nfcID
        // must have at least 8 bytes or the copy throws.
        byte[] data2 = new byte[11];
        data2[0] = 0x20;  //addressed mode flag
        data2[1] = 0x20;  //0x20 = read single block
        System.arraycopy(nfcID, 0, data2, 2, 8);  //8-byte UID of the tag
        data2[10] = (byte) (block & 0xFF);   //block number

        byte[] response = nfc.transceive(data2);

        // Any failure here throws, and readTagData or writeTagData turn it into their error
        // string.
        if (response.length < 1)
            throw new Exception("Invalid response length received from tag to read command!");

        //check first byte - if its zero then no error
        if (response[0] != 0)
            throw new Exception("Error received from read command(" + CUtil.stringToHex(CUtil.bytesToString(response, Math.min(response.length, 2))) + ")!");

        //remove the status byte
        if (response.length == 1)
            data = null;
        else
        {
            // The block data is everything after the status byte, so a 4-byte block comes back as
            // a 5-byte response; a status-only reply yields null.
            data = new byte[response.length - 1];
            System.arraycopy(response, 1, data, 0, response.length - 1);
        }

        return data;
    }

    private void writeIso15693Block(NfcV nfc, int block, byte[] data, byte[] nfcID) throws Exception
    {
        //write one block to the tag
        if (data.length != 4)
            throw new Exception("Can only write 4 bytes to ISO15693!");
        // Write frame: the same 11-byte header as a read, followed by the 4 data bytes at offsets
        // 11 to 14.
        byte[] data2 = new byte[15];
        data2[0] = 0x20;  //addressed mode flag
        data2[1] = 0x21;  //0x21 = write single block
        System.arraycopy(nfcID, 0, data2, 2, 8);  //8-byte UID of the tag
        data2[10] = (byte) (block & 0xFF);   //block number
        data2[11] = 0x00;
        data2[12] = 0x00;
        data2[13] = 0x00;
        data2[14] = 0x00;

        System.arraycopy(data, 0, data2, 11, 4); //full block write of 4 bytes
        // Only the status byte is checked; any data after it is ignored.
        byte[] response = nfc.transceive(data2);

        if (response.length < 1)
            throw new Exception("Invalid response length received from tag to write command!");

        //check first byte - if its zero then no error
        if (response[0] != 0)
            throw new Exception("Error received from write command(" + CUtil.stringToHex(CUtil.bytesToString(response, Math.min(response.length, 2))) + ")!");
    }



    //===========================================================================================





                PendingIntent m_pendingIntent = null;

}
