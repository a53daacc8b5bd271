package com.milerel.kclientlibv40;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;

/**
 * Holds the whole message as one string. Headers and parts are located by text search over
 * rawMessage.
 */
public class MailMessage
	{
	// Variaveis da classe
	String rawMessage="";

	// Carrega uma mensagem do buffer de um reader
	public String readFromReader(Reader buffer)
		{
		// Returns "" at end of input, or an error text. rawMessage is cleared first, so after an
		// error it holds only the part read so far.
		String temp;


		// Le a mensagem de um buffer de strings
		rawMessage="";
		char[] bufferChars=new char[1024];
		int bytesReaded;
		try
			{
			while (true)
				{
				bytesReaded=buffer.read(bufferChars,0,1024);

				// Verifica se terminou de receber a mensagem
				if (bytesReaded<0)
					{
					// Retorna sucesso
					return "";
					}

				// Adiciona o caracter recebido ao buffer da mensagem
				temp=String.valueOf(bufferChars,0,bytesReaded);
				rawMessage=(rawMessage+temp);
				}
			}
		catch (Exception e)
			{
			return "Error reading data from server!\r\n"+e.getMessage();
			}
		}

	// Recupera o valor do cabecalho
	String getHeader(String name,int fromIndex)
		{
		// A name found exactly at fromIndex is accepted as is. A match further on is re-searched
		// as "\r\n"+name so that it starts a line. The value runs to the first CR, else the first
		// LF; without either the result is "". For example "Subject: Hi\r\n" gives " Hi", which
		// getSubject trims.
		int startIndex, endIndex;


		// Recupera a posicao do nome do cabecalho
		startIndex=rawMessage.indexOf(name,fromIndex);
		if (startIndex<0)
			{
			return "";
			}

		// Localiza o inicio do cabecalho real
		if (startIndex>fromIndex)
			{
			startIndex=rawMessage.indexOf("\r\n"+name,fromIndex);
			if (startIndex<0)
				{
				return "";
				}
			startIndex+=2;
			}

		// Localiza o cabecalho
		endIndex=rawMessage.indexOf(13,startIndex);
		if (endIndex<0)
			endIndex=rawMessage.indexOf(10,startIndex);
		if (endIndex<0)
			{
			return "";
			}
		else
			{
			return decodeHeader(CUtil.mid(rawMessage,startIndex+name.length(),endIndex-(startIndex+name.length())));
			}
		}

	// Recupera um parametro do cabecalho
	String getHeaderParameter(String name,String parameterName,int fromIndex)
		{
		String value;
		int startIndex, pos, endIndex;


		// Recupera a posicao do nome do cabecalho
		startIndex=rawMessage.indexOf(name,fromIndex);
		if (startIndex<0)
			{
			return "";
			}

		// Localiza o inicio do cabecalho real
		if (startIndex>fromIndex)
			{
			startIndex=rawMessage.indexOf("\r\n"+name,fromIndex);
			if (startIndex<0)
				{
				return "";
				}
			startIndex+=2;
			}

		// Localiza o fim do cabecalho real, pulando as linhas terminadas em ';'
		pos=startIndex;
		// Continues over folded lines whose last or second-to-last character before the CR is ';'.
		// The step of 2 assumes CRLF line ends. For example "Content-Type: multipart/mixed;\r\n
		// boundary=x\r\n" is read as one value.
		do
			{
			endIndex=rawMessage.indexOf(13,pos);
			if (endIndex<0)
				endIndex=rawMessage.indexOf(10,pos);
			if (endIndex<0)
				return "";
			if (rawMessage.charAt(endIndex-1)!=';')
				if (rawMessage.charAt(endIndex-2)!=';')
					break;
			pos=endIndex+2;
			}
		while (true);

		// Decodifica o cabecalho
		value=decodeHeader(CUtil.mid(rawMessage,startIndex+name.length(),endIndex-(startIndex+name.length())));

		// Procura o parametro
		pos=value.indexOf(parameterName+"=");
		if (pos<0)
			return "";
		value=CUtil.substringFrom(value,pos+parameterName.length()+1);
		pos=value.indexOf(';');
		if (pos>=0)
			return CUtil.left(value,pos);
		else
			return value;
		}

	// Decodifica um cabecalho
	String decodeHeader(String header)
		{
		// Decodes encoded words of the form "=?charset?enc?text?=". "Q" goes through
		// QuotedPrintableDecoder and any other encoding through Base64. For example
		// "=?UTF-8?B?SGk=?=" gives "Hi". An unknown charset keeps the encoded text, and an
		// unterminated "=?" stops decoding and keeps the rest as is.
		int startIndex, endIndex;
		String codecType, messageCodecType, encodingType, encodedMessage;
		String decodedHeader;


		// Procura pelos caracteres de abertura de cabecalho codificado
		decodedHeader="";
		startIndex=header.indexOf("=?");
		while (startIndex>=0)
			{
			// Procura pelos caracteres de termino de codificacao do cabecalho
			endIndex=header.indexOf("?=",startIndex+2);
			if (endIndex<0)
				{
				break;
				}

			// Decodifica o cabecalho e muda o valor de inicio da verificacao
			decodedHeader+=CUtil.left(header,startIndex);
			messageCodecType=CUtil.mid(header,startIndex+2,endIndex-(startIndex+2));
			// header is cut past the closing "?=", so the next search starts after the word just
			// handled.
			header=CUtil.substringFrom(header,endIndex+2);
			codecType=CUtil.getField(messageCodecType,0,'?');
			encodingType=CUtil.getField(messageCodecType,1,'?');
			encodedMessage=CUtil.getField(messageCodecType,2,'?');
			if (encodedMessage.equals(""))
				{
				// A word with an empty text field is copied back unchanged.
				decodedHeader+="=?"+messageCodecType+"?=";
				}
			else
				{
				int decodedMessageLength;
				byte[] decodedMessage;

				// Preenche o buffer de dados a ser codificado
				if (encodingType.equalsIgnoreCase("Q"))
				    {
					decodedMessage = CUtil.stringToBytes(encodedMessage);
				    decodedMessageLength = QuotedPrintableDecoder.decodeInPlace(decodedMessage);
				    } 
				else 
					{
					try
						{
					    decodedMessage = android.util.Base64.decode(encodedMessage, android.util.Base64.DEFAULT);
						}
					catch (IllegalArgumentException e)
						{
						decodedMessage = CUtil.stringToBytes(encodedMessage);
						}
				    decodedMessageLength = decodedMessage.length;
				    }

				// Concatena a mensagem decodificada
				try
					{
					decodedHeader+=(new String(decodedMessage,0,decodedMessageLength,codecType));	
					}			
				catch (Exception e)
					{
					decodedHeader+=encodedMessage;
					}
				}

			// Procura a proxima codificacao
			startIndex=header.indexOf("=?");
			}

		// Retorna o cabecalho decodificado
		return decodedHeader+header;
		}

	// Recupera o From de uma mensagem
	String getFrom()
		{
		String result;

		result=getHeader("From:",0).trim();
		return result;
		}

	// Recupera o Date de uma mensagem
	String getDate()
		{
		String result;

		result=getHeader("Date:",0).trim();
		return result;
		}

	// Recupera o Subject de uma mensagem
	String getSubject()
		{
		String result;

		result=getHeader("Subject:",0).trim();
		return result;
		}

	// Recupera o Body de uma mensagem
	String getBody(StringHolder filename,String savePath)
		{
		String result;


		// Pega o tipo do conteudo
		result=getHeader("Content-Type:",0).toUpperCase();

		// Any content type without MULTIPART is read as a single body.
		if (result.indexOf("MULTIPART")<0)
			return getPlainBody();
		else
			return parseMultipart(filename, savePath, 0);
		}

	String getPlainBody()
		{
		String charset, encoding;
		int startIndex;

		// Localiza a posicao de inicio do corpo
		startIndex=rawMessage.indexOf("\r\n\r\n");
		if (startIndex<0)
			return "";

		// Recupera o tipo de codificacao
		encoding=getHeader("Content-Transfer-Encoding:",0).toUpperCase();
		charset=getHeaderParameter("Content-Type:", "charset", 0);
		// For a quoted charset, only the text between the first pair of quotes is kept.
		if (charset.indexOf('"')>=0)
			charset=CUtil.getField(charset,1,'"');

		// Pega o corpo e decodifica
		if (encoding.indexOf("BASE64")>=0)
			return CUtil.decodeBytes(android.util.Base64.decode(CUtil.substringFrom(rawMessage,startIndex+4),android.util.Base64.DEFAULT),charset);
		else
			if (encoding.indexOf("QUOTED-PRINTABLE")>=0)
				return QuotedPrintableDecoder.decode(CUtil.stringToBytes(CUtil.substringFrom(rawMessage,startIndex+4)),charset);
			else
				return CUtil.substringFrom(rawMessage,startIndex+4);
		}

	/**
	 * Joins the text parts with blank lines between them and recurses into nested multiparts.
	 * Parts with "filename=" are saved under savePath when it is non-empty, and their names are
	 * joined with ';' into filename. The return value may be an error text instead of body text.
	 */
	String parseMultipart(StringHolder filename, String savePath, int fromIndex)
		{
		String headerValue, temp, firstBoundary, lastBoundary, charset, encoding, savePrefix, saveResult;
		int startIndex, pos, endIndex, nextIndex, filenameIndex;

		// Recupera a boundary em uso
		firstBoundary=getHeaderParameter("Content-Type:", "boundary", fromIndex).trim();
		if (firstBoundary.startsWith("\""))
			firstBoundary=CUtil.substringFrom(firstBoundary,1);
		if (firstBoundary.endsWith("\""))
			firstBoundary=CUtil.left(firstBoundary,firstBoundary.length()-1);
		// Without a boundary the message is read as a plain body.
		if (firstBoundary.equals(""))
			return getPlainBody();

		// Inicializa as variaveis
		headerValue="";
		if (filename!=null)
			filename.value="";
		savePrefix=CUtil.toForwardSlashes(CUtil.normalizeDirPath(savePath,false));

		// Localiza a primeira parte
		lastBoundary="\r\n--"+firstBoundary;
		// The first hit is the boundary parameter itself. Each part runs from one "\r\n--boundary"
		// to the next, so the closing "--boundary--" also ends the last part.
		startIndex=rawMessage.indexOf(firstBoundary,fromIndex);
		if (startIndex<0)
			{
			return "";
			}
		startIndex=rawMessage.indexOf(lastBoundary,startIndex+firstBoundary.length());
		if (startIndex<0)
			return "";
		endIndex=rawMessage.indexOf(lastBoundary,startIndex+lastBoundary.length());
		while (endIndex>=0)
			{
			// Salva o header no buffer e procura pelo proximo
			if (getHeader("Content-Type:", startIndex+lastBoundary.length()).toUpperCase().indexOf("MULTIPART")<0)
				{
				// Pega o tipo do conteudo
				charset=getHeaderParameter("Content-Type:", "charset", startIndex+firstBoundary.length());
				if (charset.indexOf('"')>=0)
					charset=CUtil.getField(charset,1,'"');

				// Recupera o tipo de codificacao
				encoding=getHeader("Content-Transfer-Encoding:", startIndex+firstBoundary.length()).toUpperCase();

				// Procura pela marcacao de inicio do corpo
				pos=rawMessage.indexOf("\r\n\r\n",startIndex+firstBoundary.length());
				if (pos>=0)
					pos+=4;
				// A part with no blank line before its end stops parsing, and the text collected
				// so far is returned.
				if ( (pos<0) || (pos>endIndex) )
					return headerValue;

				// Recupera o nome do arquivo, se existir
				filenameIndex=rawMessage.indexOf("filename=",startIndex+firstBoundary.length());
				// "filename=" counts only when it appears before the end of the current part.
				if (filenameIndex>=0 && filenameIndex<=endIndex)
					{
					temp=CUtil.substringBefore(getHeader("filename=", filenameIndex),";");
					if (temp.indexOf('"')>=0)
						temp=CUtil.getField(temp,1,'"');
					encoding=getHeader("Content-Transfer-Encoding:", startIndex).trim().toUpperCase();
					if (!savePath.equals(""))
						{
						// The attachment path must resolve canonically below savePrefix. A name
						// such as "../x" returns an error and stops parsing.
						if (!isInsideFolder(savePrefix,savePrefix+temp))
							return "Error saving attachment to file \""+savePrefix+temp+"\"!\r\nInvalid attachment file name!";
						if (encoding.indexOf("BASE64")<0)
							saveResult=saveTextToFile(savePrefix+temp,pos,endIndex-pos);
						else
							saveResult=saveBytesToFile(savePrefix+temp,android.util.Base64.decode(CUtil.mid(rawMessage,pos,endIndex-pos),android.util.Base64.DEFAULT));
						if (!saveResult.equals(""))
							return saveResult;
						}
					// Names are collected even when savePath is empty and nothing is written.
					if (filename!=null)
						if (filename.value.equals(""))
							filename.value=temp;
						else
							filename.value=filename.value+";"+temp;
					}
				else
					{
					if (!headerValue.equals(""))
						headerValue+="\r\n\r\n";
					if (encoding.indexOf("BASE64")>=0)
						headerValue+=(CUtil.decodeBytes(android.util.Base64.decode(CUtil.mid(rawMessage,pos,endIndex-pos),android.util.Base64.DEFAULT),charset));
					else
						if (encoding.indexOf("QUOTED-PRINTABLE")>=0)
							headerValue+=(QuotedPrintableDecoder.decode(CUtil.stringToBytes(CUtil.mid(rawMessage,pos,endIndex-pos)),charset));
						else
							headerValue+=(CUtil.decodeBytes(CUtil.stringToBytes(CUtil.mid(rawMessage,pos,endIndex-pos)),charset));
					}
				}
			else
				{
				// Salva o sub-multipart no buffer
				if (!headerValue.equals(""))
					headerValue+="\r\n\r\n";
				temp=(filename!=null)?filename.value:"";
				headerValue+=(parseMultipart(filename, savePath, startIndex+firstBoundary.length()));
				if (filename!=null && !temp.equals(""))
					filename.value=filename.value.equals("")?temp:temp+";"+filename.value;
				}

			// Procura pelo proximo boundary
			nextIndex=rawMessage.indexOf(lastBoundary,endIndex+lastBoundary.length());
			startIndex=endIndex;
			endIndex=nextIndex;
			}
		return headerValue;
		}

	// Verifica se o arquivo fica dentro da pasta indicada
	private static boolean isInsideFolder(String folder,String path)
		{
		try
			{
			File base=new File(folder.equals("")?".":folder).getCanonicalFile();
			File target=new File(path).getCanonicalFile();
			for (File parent=target.getParentFile(); parent!=null; parent=parent.getParentFile())
				if (parent.equals(base))
					return true;
			return false;
			}
		catch (IOException e)
			{
			return false;
			}
		}

	// Salva o anexo sobre o arquivo indicado
	String saveTextToFile(String filename,int position,int length)
		{
		// Overwrites the file with a slice of rawMessage. Returns "" on success or an error text.
		FileWriter outputStream;

		// Cria o buffer de arquivo
		try
			{
			outputStream=new FileWriter(filename,false);
			}
		catch (Exception e)
			{
			return "Error saving attachment to file \""+filename+"\"!\r\n"+e.getMessage();
			}

		// Abre o arquivo e preenche o buffer de arquivo com o arquivo recebido
		try
			{
			outputStream.write(rawMessage,position,length);
			outputStream.close();
			return "";
			}
		catch (Exception e)
			{
			try
				{
				outputStream.close();
				}
			catch (Exception e2)
				{
				}
			return "Error saving attachment to file \""+filename+"\"!\r\n"+e.getMessage();
			}
		}

	String saveBytesToFile(String filename,byte[] buffer)
		{
		FileOutputStream outputStream;

		// Cria o buffer de arquivo
		try
			{
			outputStream=new FileOutputStream(filename,false);
			}
		catch (Exception e)
			{
			return "Error saving attachment to file \""+filename+"\"!\r\n"+e.getMessage();
			}

		// Abre o arquivo e preenche o buffer de arquivo com o arquivo recebido
		try
			{
			outputStream.write(buffer);
			outputStream.close();
			return "";
			}
		catch (Exception e)
			{
			try
				{
				outputStream.close();
				}
			catch (Exception e2)
				{
				}
			return "Error saving attachment to file \""+filename+"\"!\r\n"+e.getMessage();
			}
		}

	// Salva a mensagem para o arquivo indicado
	String saveMessageToFile(String filename)
		{
		FileWriter outputPart;

		// Cria o arquivo
		try
			{
			// Backslashes are turned into '/' before the file is opened.
			outputPart=new FileWriter(filename.replace('\\','/').replace('/','/'),false);
			}
		catch (Exception e)
			{
			return "Error saving message to file \""+filename+"\"!\r\n"+e.getMessage();
			}

		// Abre o arquivo e preenche o buffer de arquivo com a mensagem
		try
			{
			outputPart.write(rawMessage);
			outputPart.close();
			return "";
			}
		catch (Exception e)
			{
			try
				{
				outputPart.close();
				}
			catch (Exception e2)
				{
				}
			return "Error saving message to file \""+filename+"\"!\r\n"+e.getMessage();
			}
		}

	// Carrega a mensagem do arquivo indicado
	String loadMessageFromFile(String filename)
		{
		FileReader inputPart;


		// Abre o arquivo
		try
			{
			inputPart=new FileReader(filename.replace('\\','/').replace('/','/'));
			}
		catch (Exception e)
			{
			return "Error loading message from file \""+filename+"\"!\r\n"+e.getMessage();
			}

		// Transfere o arquivo para o buffer da mensagem
		try
			{
			// rawMessage is cleared only after the file opened, so a failed open keeps the
			// previous message.
			rawMessage="";
			char[] buffer=new char[1024];
			int bytesRead=inputPart.read(buffer,0,1024);
			while (bytesRead>=0)
				{
				rawMessage+=new String(buffer,0,bytesRead);
				bytesRead=inputPart.read(buffer,0,1024);
				}
			inputPart.close();
			return "";
			}
		catch (Exception e)
			{
			try
				{
				inputPart.close();
				}
			catch (Exception e2)
				{
				}
			return "Error loading message from file \""+filename+"\"!\r\n"+e.getMessage();
			}
		}
	}
