/*
 * Feeds an already rendered PdfDocument to the Android print framework. onLayout reports the page
 * count, onWrite streams the whole document to the destination the framework supplies, and
 * onFinish closes the document. One adapter therefore serves one print job. A document with no
 * pages fails at layout.
 */
package com.milerel.kclientlibv40;

import android.annotation.SuppressLint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileOutputStream;

@SuppressLint("NewApi")
public class PdfPrintAdapter extends PrintDocumentAdapter {

    String documentName = "";
    PdfDocument document = null;
    /**
     * Passed as the content-changed flag of onLayoutFinished, so only the first successful layout
     * tells the framework the content is new.
     */
    boolean layoutNeeded = false;
    CMyFormDlg dialog = null;

    public PdfPrintAdapter( CMyFormDlg dialog, PdfDocument doc, String name )
    {
        this.dialog = dialog;
        this.document = doc;
        this.documentName = name;
        this.layoutNeeded = true;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
        // A cancelled layout must report onLayoutCancelled and nothing else.
        if( cancellationSignal.isCanceled() )
        {
            callback.onLayoutCancelled();
            return;
        }

        int pageCount = document.getPages().size();
        if( pageCount>0 )
        {
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(documentName)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pageCount)
                    .build();
            callback.onLayoutFinished( info, layoutNeeded );
            // Later layouts, for example after a change of print settings, report the content as
            // unchanged.
            layoutNeeded = false;
        }
        else callback.onLayoutFailed( "Page count is zero." );
    }

    @Override
    public void onWrite(final PageRange[] pages, final ParcelFileDescriptor destination, final CancellationSignal cancellationSignal, final WriteResultCallback callback) {

    	try {
            // The whole document is written whatever ranges were asked for, and all pages are
            // reported back as written.
            document.writeTo( new FileOutputStream(destination.getFileDescriptor()) );
        } catch (final Exception e) {
            // Failure is reported through the callback rather than thrown, so the framework can
            // end the job cleanly.
            callback.onWriteFailed( e.toString() );
            return;
        }
        catch (final Error err) {
            callback.onWriteFailed(err.toString());
    		return;
    	}
    	
        callback.onWriteFinished( new PageRange[]{ PageRange.ALL_PAGES } );
    }

    @Override
    public void onFinish()
    {
        // The document is closed and dropped here, so the adapter cannot be reused for another
        // job.
        document.close();
        document = null;
        super.onFinish();
    }
}
