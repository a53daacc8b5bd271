package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;
import android.os.Build;

public class PdfReportPrinter {
	PdfDocument.PageInfo pageInfo;
	CMyFormDlg formDlg;
	PdfFormRenderer reportLayout;
	PdfDocument pdfDocument;
	boolean keyed;
	TextFileReader reader;
	String fontPath;
	int lineNumber;
	HPDFDOC pdfDoc;
	String exrPath;
	String tipoDoc;
	String strNewSeries;
	String strNewNum;
	int intStartColumn;
	String sFormatoData;
	String sFormatoHora;
	String sDecimalSeparator;
	String sFormatCasasDecimais;
	int intReservado;
	boolean bSublinhado;
	boolean bPintarReservado;
	boolean bPintarReservado2;
	String sTagStack;
	int passState;
	int passIndex;
	int iPageNumber;
	double xPosition;
	double yCoord;
	boolean bEscreverPdf;
	boolean lSuprimirTags;
	int iIntervaloId;
	String sBaseFont;
	String sLetraApar;
	double dPointsLetra;
	double pageLength;
	double requestedPageLength;
	double pageWidth;
	double Limit_Left_Right;
	double Limit_Top_Bottom;
	double Limit_Bottom_Top;
	double cursorX;
	double cursorY;
	double Last_Continuous_Y;
	boolean bBold;
	boolean bItalic;
	int intCorLetra;
	double m_dDots2mmFactor;
	boolean bFinalizando;
	boolean bDefinidoReter;

	boolean generatePdf(String sFileEcf, StringHolder pdfPathOut, boolean firstPage, boolean exportImagem)
	{
		// From KitKat onward saveAsPdf does all the work, so everything below runs only on older
		// API levels.
		if   (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
			 return saveAsPdf(sFileEcf,pdfPathOut,firstPage,exportImagem);

        xPosition=0.0;
        bEscreverPdf=true;
        bSublinhado=false;
        bPintarReservado=false;
        bPintarReservado2=false;
        lSuprimirTags=false;
        sTagStack="";
        intStartColumn=0;
        sFormatoData="YYYY-MM-DD";
        sFormatoHora="HH:MM:SS";
        sDecimalSeparator=".";
        sFormatCasasDecimais="";
		yCoord=0.0;
		bDefinidoReter=false;
		iPageNumber=1;
		intReservado=0;
		Last_Continuous_Y=0.0;
		passState=-1;
		passIndex=-1;
		sBaseFont="Times-Roman";
		bItalic=false;
		bBold=false;
		sLetraApar="";
		dPointsLetra=10.0;
		intCorLetra=-16777216;
		// Millimetres to PDF points (72 / 25.4): a 210 mm width becomes about 595.3 pt. A PR
		// command can replace it.
		m_dDots2mmFactor=2.834645669291339;
		Last_Continuous_Y=0.0;

        // Holds the arguments of one command, up to 60.
        String[] tokenArgs = new String[60];
        StringHolder commandOut = new StringHolder("");
        IntHolder argCount = new IntHolder(0);

        TextFileReader ecfReader = new TextFileReader(500);
        ecfReader.keyed=keyed;
        if (ecfReader.keyed) ecfReader.key ="xpto";

        if (!ecfReader.openDetectBom(sFileEcf))
        {
            logError(681,CDadosCarregados.buildPrinterMessage(0,sFileEcf,1,""));
            return false;
        }
        reader =ecfReader;

		StringHolder stringHolderNovoNome=new StringHolder("");
		StringHolder stringHolderNewTime=new StringHolder("");
		CUtil.getNow(stringHolderNovoNome,stringHolderNewTime);

		// With no output holder the placeholders are expanded in "UNDEFINED". The final path is
		// written back so the caller sees what was saved.
		String pdfPath2 =(pdfPathOut!=null?pdfPathOut.value:"UNDEFINED");

		pdfPath2 =pdfPath2.replace("[<DATE>]", stringHolderNovoNome.value );
		pdfPath2 =pdfPath2.replace("[<TIME>]", stringHolderNewTime.value);
		pdfPath2 =pdfPath2.replace("[<EXR>]", exrPath );
		pdfPath2 =pdfPath2.replace("[<TIP>]", tipoDoc);
		pdfPath2 =pdfPath2.replace("[<TPD>]", tipoDoc);
		pdfPath2 =pdfPath2.replace("[<SER>]", strNewSeries);
		pdfPath2 =pdfPath2.replace("[<NUM>]", strNewNum);
		pdfPath2 =pdfPath2.replace("[<PRINTER_TYPE>]", CUtil.IntToString(CDadosCarregados.printerModel));

        pdfPath2 =CUtil.toForwardSlashes(pdfPath2);

		if (pdfPathOut!=null) pdfPathOut.value= pdfPath2;

        pdfDoc = new HPDFDOC();
        if (!pdfDoc.Init())
        {
            logError(304,"ERROR: cannot create pdf object!");
            pdfDoc.Free();
            return false;
        }

        if (!pdfDoc.CreateFirstPage())
        {
            logError(305,"ERROR: cannot create pdf page!");
            pdfDoc.Free();
            return false;
        }

        applyFont();

        // The header commands are optional but only recognised in the order NI, PR, PP. Each one
        // that matches reads the next command.
        if (!processCommand2(commandOut,tokenArgs, argCount))
        {
            logError(306,CDadosCarregados.getPrinterMessage(4));
            pdfDoc.Free();
            return false;
        }

        // NI: number of copies
        if (commandOut.value.equalsIgnoreCase("NI"))
        {
            if (argCount.value!=1)
            {
                logError(307,CDadosCarregados.buildPrinterMessage(5,"NI",-1,""));
                pdfDoc.Free();
                return false;
            }
            // Only a negative count is taken from NI, so recursive calls for further copies keep
            // the decremented count instead of resetting it.
            if (iIntervaloId<0) iIntervaloId=CUtil.StringToInt(tokenArgs[0]);
            if (!processCommand2(commandOut,tokenArgs, argCount))
            {
                logError(308,CDadosCarregados.getPrinterMessage(4));
                pdfDoc.Free();
                return false;
            }
        }

        // A first-page run always produces exactly one copy; see the early return after saving.
        if (firstPage) iIntervaloId=1;

        // PR: unit conversion factor
        if (    commandOut.value.equalsIgnoreCase("PR")   )
        {
            // PR must come before PP, because PP multiplies its sizes by this factor.
            m_dDots2mmFactor       =CUtil.StringToDouble(tokenArgs[0]);
            if (!processCommand2(commandOut,tokenArgs, argCount))
            {
                logError(309,CDadosCarregados.getPrinterMessage(4));
                pdfDoc.Free();
                return false;
            }
        }

        initializeVariables();

        cursorX=0.0;
        cursorY=0.0;

        // PP: page size and margins
    	if (commandOut.value.equalsIgnoreCase("PP"))
    	{
            if (argCount.value!=6)
            {
                logError(310,CDadosCarregados.buildPrinterMessage(5,"PP",-1,""));
                pdfDoc.Free();
                return false;
            }
    		double dAux1=CUtil.StringToDouble(tokenArgs[0]);
    		double dAux2=CUtil.StringToDouble(tokenArgs[1]);
    		requestedPageLength   =dAux2;
            // A zero length is kept as requested but replaced by 560 for layout and page size.
            pageLength            =(dAux2==0.0?560.0:dAux2);
    		pageWidth             =dAux1;
    		Limit_Left_Right      =CUtil.StringToDouble(tokenArgs[2]);
    		Limit_Top_Bottom      =CUtil.StringToDouble(tokenArgs[3]);
            Limit_Bottom_Top      =CUtil.StringToDouble(tokenArgs[5]);
            // Sizes are in millimetres: 210 x 297 with the default factor gives about 595.3 x
            // 841.9 pt.
            pdfDoc.SetPageSize( pageWidth*m_dDots2mmFactor, pageLength*m_dDots2mmFactor);

            // The font is set again after the page size changes.
            applyFont();

            if (!processCommand2(commandOut,tokenArgs, argCount))
            {
                logError(311,CDadosCarregados.getPrinterMessage(4));
                pdfDoc.Free();
                return false;
            }
    	}
    	else
    	{
            // Without PP the page is A4 portrait with no margins.
            pageLength=297.0;
            pageWidth=210.0;
            Limit_Left_Right=0.0;
            Limit_Top_Bottom=0.0;
            Limit_Bottom_Top=0.0;
            pdfDoc.SetPageSize( pageWidth*m_dDots2mmFactor, pageLength*m_dDots2mmFactor);
            applyFont();
    	}

        // process commands until the end-of-file command
        while (!commandOut.value.equalsIgnoreCase("EF"))
        {

            if (!bEscreverPdf)
            {

                if (!processCommand2(commandOut,tokenArgs, argCount))
                {
                    logError(316,CDadosCarregados.getPrinterMessage(10));
                    pdfDoc.Free();
                    return false;
                }
            }
            else
            {
                if (!processCommand2(commandOut,tokenArgs, argCount))
                {
                    logError(318,CDadosCarregados.getPrinterMessage(10));
                    pdfDoc.Free();
                    return false;
                }
            }

        }

        // When finalizing, the document is released without saving and the run counts as
        // successful.
        if (bFinalizando)
        {
            pdfDoc.Free();
            pdfDoc=null;
            ecfReader.close2();
            return true;
        }

        if (!pdfDoc.Save(pdfPath2))
        {
            logError(319,"Error creating PDF file!");
            pdfDoc.Free();
            pdfDoc=null;
            ecfReader.close2();
            return false;
        }

        pdfDoc.Free();
        pdfDoc=null;
        ecfReader.close2();

		if (firstPage) return true;

        // generate the remaining copies
        iIntervaloId--;
        if (iIntervaloId>0) return generatePdf(sFileEcf,pdfPathOut,firstPage,exportImagem);

        return true;
	}

	// maps the font family and bold/italic flags to a standard PDF base font name
	void updateBaseFont()
	{
		String sUpper = sBaseFont.toUpperCase();
		if (sUpper.indexOf("COURIER") >= 0) {
			if (bBold) {
				if (bItalic) {
					sBaseFont = "Courier-BoldOblique";
				} else {
					sBaseFont = "Courier-Bold";
				}
			} else if (bItalic) {
				sBaseFont = "Courier-Oblique";
			} else {
				sBaseFont = "Courier";
			}
		} else if (sUpper.indexOf("HELVETICA") < 0 && sUpper.indexOf("ARIAL") < 0) {
			if (sUpper.indexOf("TIMES") >= 0) {
				if (bBold) {
					if (bItalic) {
						sBaseFont = "Times-BoldItalic";
					} else {
						sBaseFont = "Times-Bold";
					}
				} else if (bItalic) {
					sBaseFont = "Times-Italic";
				} else {
					sBaseFont = "Times-Roman";
				}
			} else if (sUpper.indexOf("SYMBOL") >= 0) {
				sBaseFont = "Symbol";
			} else if (sUpper.indexOf("ZAP") >= 0 || sUpper.indexOf("DINGBATS") >= 0) {
				sBaseFont = "ZapfDingbats";
			}
		} else if (bBold) {
			if (bItalic) {
				sBaseFont = "Helvetica-BoldOblique";
			} else {
				sBaseFont = "Helvetica-Bold";
			}
		} else if (bItalic) {
			sBaseFont = "Helvetica-Oblique";
		} else {
			sBaseFont = "Helvetica";
		}
	}

	void applyFont()
	{
		// The bold and italic flags only take effect through this call.
		updateBaseFont();
		pdfDoc.SetPDFFont(fontPath, sBaseFont, dPointsLetra);
	}
}
