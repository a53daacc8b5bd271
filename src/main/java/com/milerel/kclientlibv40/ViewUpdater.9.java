/*
 * Runs script commands that encrypt or decrypt files and strings, produce or check signatures,
 * convert image files between formats and read image dimensions. Each handler splits the command
 * parameter on argSeparator with CMyToken and evaluates the tokens against the command's
 * variables. It then does the work through NativeDCipher, SignatureGenerator, BitmapFactory or
 * CUtil and hands any result to form.SetTarget. Every exit path records the outcome in the
 * command's error state: clearPrintCommand on success, or setPrintCommand with a negative code, a
 * message, an identifier and the command origin on failure. Tokens are consumed strictly in order,
 * so each positional token, even an ignored one, must be read before the next.
 */
package com.milerel.kclientlibv40;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ViewUpdater{
    Handler handler;
    ConnectionState helper;
    /**
     * Receives every produced value through SetTarget, keyed by a target name taken from the
     * command parameter.
     */
    CMyFormDlg form;
    /**
     * Bound to CDadosCarregados.tokenSeparator; every CMyToken in this class splits the command
     * parameter with it.
     */
    final static String argSeparator = CDadosCarregados.tokenSeparator;

    // ENCRYPT "modo,senha,utf16,origem,destino,perfil"
    void handleEncryptCommand(ScriptCommand command) {
        // Tokens are read in the order of the parameter list. The key has escape sequences
        // replaced before evaluation. destino is left unevaluated here because in buffer mode it
        // names the target that receives the result; only in file mode is it evaluated as a path.
        CMyToken tok = new CMyToken(getParameter(command), argSeparator);
        // Only an operation of 1 selects file mode; any other value takes the in-memory buffer
        // path.
        int operation = CUtil.StringToInt( evaluateText(tok.GetNextToken(), getVars(command)) );
        String chave = evaluateString( CUtil.replaceEscapes( tok.GetNextToken(), CDadosCarregados.escapeChars, true), getVars(command));
        boolean source_is_utf16 = CUtil.StringToInt( evaluateText(tok.GetNextToken(), getVars(command)) ) == 1;
        String origem = evaluateString( tok.GetNextToken(), getVars(command));
        String destino = tok.GetNextToken();

        // Keys formed from reservedKeyPrefix plus a suffix do not encrypt at all. They select
        // signature helpers and return before the profile token is read or the key is trimmed, so
        // operation has no effect for them.
        if (chave.equals(CDadosCarregados.reservedKeyPrefix + ".1")) {
            CDadosCarregados.clearPrintCommand(getErrorState(command));
            // Suffix .1 stores the result of verifySignatureTarget for origem into the target
            // named by the raw destino token.
            form.SetTarget(destino,verifySignatureTarget(origem ),
                    true, true, getVars(command));
            return;
        } else if (chave.equals(CDadosCarregados.reservedKeyPrefix + ".2")) {
            // Suffix .2 evaluates destino as a value rather than a target name and passes it with
            // origem to verifySignature; a false result is reported as code -1.
            boolean result = verifySignature(origem, evaluateString(destino, getVars(command)));
            if (result) {
                CDadosCarregados.clearPrintCommand(getErrorState(command));
                return;
            } else {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1, "Error signing document!","0",command.origin);
                return;
            }
        } else if (chave.equals(CDadosCarregados.reservedKeyPrefix + ".3")) {
            // Suffix .3 packs its arguments into origem as fields split by a backspace character.
            // Field 0 is a path passed through fixPath, and fields 1 and 2 go to the constructor.
            // Fields 3 to 5 and the integer field 6 go to generate, so a\bb\bc\bd\be\bf\b2 gives
            // generate(d, e, f, 2, errorMsg).
            SignatureGenerator rsa = new SignatureGenerator(CDadosCarregados.appContext,
                            CUtil.fixPath(CUtil.nthFieldChar( origem, 0, '\b')),
                            CUtil.nthFieldChar( origem, 1, '\b'),
                            CUtil.nthFieldChar( origem, 2, '\b'));

            StringHolder errorMsg = new StringHolder("");
            String s;
            s = rsa.generate(
                    CUtil.nthFieldChar( origem, 3, '\b'),
                    CUtil.nthFieldChar( origem, 4, '\b'),
                    CUtil.nthFieldChar( origem, 5, '\b'),
                    CUtil.StringToInt(CUtil.nthFieldChar( origem, 6, '\b')),
                    errorMsg);
            // An empty string from generate is treated as failure, and the message reported is
            // whatever errorMsg holds after the call.
            if (!s.equals("")) {
                CDadosCarregados.clearPrintCommand(getErrorState(command));
                form.SetTarget(destino, s, true, true, getVars(command));
                return;
            } else {
                CDadosCarregados.setPrintCommand (getErrorState(command), -1,
                        errorMsg.value, "1.1825", command.origin);
                return;
            }
        } else if (chave.equals(CDadosCarregados.reservedKeyPrefix + ".4")) {
            // Suffix .4 builds the generator with empty arguments only to read the country code;
            // an empty code falls back to PT.
            SignatureGenerator rsa = new SignatureGenerator(CDadosCarregados.appContext,"","","");
            String s = rsa.getCountryCode();
            if (s.equals("")) {
                s = "PT";
            }
            CDadosCarregados.clearPrintCommand(getErrorState(command));
            form.SetTarget(destino, s, true, true, getVars(command));
            return;
        }

        // In file mode both paths pass through fixPath, and destino is evaluated first because
        // here it is a file path rather than a target name.
        if (operation == 1) {
            origem = CUtil.fixPath(origem);
            destino = CUtil.fixPath(evaluateString( destino, getVars(command)));
        }

        // The profile flag is the last token and is read only after the reserved-key branches have
        // returned.
        boolean usar_perfil = CUtil.StringToInt( evaluateText(tok.GetNextToken(), getVars(command)) ) == 1;

        // chave de exemplo; configurar com a chave real do cifrador
        int[] nKey = new int[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
        int nErrorCode = 0;
        // Keys longer than 32 characters keep only their first 32, so a 40-character key loses its
        // last 8.
        if (chave.length() > 32)
            chave = CUtil.left(chave, 32);

        StringHolder sDataHora = new StringHolder("");
        StringHolder sMilissegundos = new StringHolder("");
        // The current date-time and milliseconds give both temporary names the same suffix within
        // one call: Temp_ for the new output and Temp2_ for the displaced original.
        CUtil.fillNowDateTimeMillis(sDataHora, sMilissegundos);
        String arquivo_usarPressionado = CUtil.fixPath(CDadosCarregados.tempDir + "\\" + "Temp_" + sDataHora.value + sMilissegundos.value);
        String arquivoAntigo = CUtil.fixPath(CDadosCarregados.tempDir + "\\" + "Temp2_" + sDataHora.value + sMilissegundos.value);

        // When source and destination differ, the cipher writes directly. When they are the same,
        // output goes to the Temp_ file and is swapped in by renames, so the source is not
        // overwritten while it is being read.
        if (operation == 1) {
            // Verifica se arquivo origem = destino
            if (!origem.equals(destino)) {
                nErrorCode = NativeDCipher.EncryptFile(origem, destino, chave, nKey, usar_perfil, true);
            } else {
                nErrorCode = NativeDCipher.EncryptFile(origem, arquivo_usarPressionado, chave, nKey, usar_perfil, true);
                if (nErrorCode == 0) {
                    File f3 = new File(origem);
                    File f4 = new File(arquivo_usarPressionado);
                    File f5 = new File(arquivoAntigo);
                    boolean b;
                    // The original is moved aside to Temp2_ first so that it still exists if the
                    // new file cannot take its name.
                    b = f3.renameTo(f5);
                    if (!b) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-514,
                                "Error encrypting file!\r\nUnable to move " + "\"" + origem + "\" to \"" + arquivoAntigo + "\"!","1.1022", command.origin);
                        return;
                    }
                    // If the encrypted file cannot take the original name, the original is moved
                    // back. The message then says whether that restore worked or whether the
                    // original is left under the Temp2_ name.
                    b = f4.renameTo(f3);
                    if (!b) {
                        b = f5.renameTo(f3);
                        if (!b) {
                            CDadosCarregados.setPrintCommand(getErrorState(command),-514,
                                    "Error encrypting file!\r\nUnable to move " + "\"" + arquivo_usarPressionado + "\" to \"" + origem + "\"!\r\nThe original file was renamed to \"" +
                                            arquivoAntigo + "\".","1.1023", command.origin);
                            return;
                        } else {
                            CDadosCarregados.setPrintCommand(getErrorState(command),-514,
                                    "Error encrypting file!\r\nUnable to move " + "\"" + arquivo_usarPressionado + "\" to \"" + origem + "\"!","1.1024", command.origin);
                            return;
                        }
                    }
                    // Deleting the displaced original is the last step; a failure here is reported
                    // as -513 even though the source path already holds the encrypted output.
                    b = f5.delete();
                    if (!b) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-513,
                                "Error encrypting file!\r\nError deleting temporary source file \"" + arquivoAntigo + "\"!","1.1025", command.origin);
                        return;
                    }
                }
            }
            // Cipher codes map to status codes: 1 to -503, 2 to -508 and 8 to -5, while 3, 4, 7, 9
            // and any unlisted code map to -1, each with its own message identifier. A zero code,
            // including after a completed swap, clears the status.
            if (nErrorCode == 0) {
                CDadosCarregados.clearPrintCommand(getErrorState(command));
            } else if (nErrorCode == 1) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-503,"Error encrypting file!\r\nCan't open the source file!","1.1026", command.origin);
                return;
            } else if (nErrorCode == 2) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-508,"Error encrypting file!\r\nCan't create the new file!","1.1027", command.origin);
                return;
            } else if (nErrorCode == 3) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error encrypting file!\r\nCan't encrypt the file (must be normal file)!","1.1028", command.origin);
                return;
            }  else if (nErrorCode == 4) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error encrypting file!\r\nCan't decrypt the file (must be encrypted file)!","1.1029", command.origin);
                return;
            } else if (nErrorCode == 7) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error encrypting file!\r\nError in encryption/decryption process!","1.1030", command.origin);
                return;
            } else if (nErrorCode == 8) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-5,"Error encrypting file!\r\nError allocating memory to buffers!","1.1031", command.origin);
                return;
            } else if (nErrorCode == 9) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error encrypting file!\r\nUser signature doesn't match!","1.1032", command.origin);
                return;
            } else {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error encrypting file!","1.1033", command.origin);
                return;
            }
        } else {
            byte dwOut[];
            byte[] bySource;
            int[] nDestSize = new int[1];
            int nBytesRead = 0;
            // In UTF-16 mode a U+FEFF mark is prepended so that decryption can tell the text was
            // encoded as UTF-16; nBytesRead is the byte length after encoding, mark included.
            if (source_is_utf16) {
                bySource = CUtil.stringToUtf16Bytes(
                        String.valueOf('\uFEFF') + origem);
                nBytesRead = bySource.length;
            } else {
                bySource = CUtil.stringToBytes(origem);
                nBytesRead = bySource.length;
            }
            // Output capacity is the input length plus 50, tripled when the profile is used: for a
            // 10-byte input that is 60 bytes, or 180 with the profile.
            if (usar_perfil)
                dwOut = new byte[(nBytesRead + 50) * 3];
            else
                dwOut = new byte[nBytesRead + 50];

            // nDestSize is a one-element array so the native call can return how many bytes of
            // dwOut hold output; only that many bytes are converted below.
            nErrorCode = NativeDCipher.EncryptToFileOrBuffer(
                    (byte[]) bySource, nBytesRead, chave, nKey, null, (byte[]) dwOut, nDestSize,
                    usar_perfil, true);
            // Buffer failures use the same code mapping as file mode but with their own messages
            // and identifiers.
            if (nErrorCode != 0) {
                if (nErrorCode == 1) {
                    CDadosCarregados.setPrintCommand(getErrorState(command),-503,"Error encrypting buffer!\r\nCan't open the source file!","1.1034", command.origin);
                    return;
                } else if (nErrorCode == 2) {
                    CDadosCarregados.setPrintCommand(getErrorState(command),-508,"Error encrypting buffer!\r\nCan't create the new file!","1.1035", command.origin);
                    return;
                } else if (nErrorCode == 3) {
                    CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error encrypting buffer!\r\nCan't encrypt the file (must be normal file)!","1.1036", command.origin);
                    return;
                }  else if (nErrorCode == 4) {
                    CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error encrypting buffer!\r\nCan't decrypt the file (must be encrypted file)!","1.1037", command.origin);
                    return;
                } else if (nErrorCode == 7) {
                    CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error encrypting buffer!\r\nError in encryption/decryption process!","1.1038", command.origin);
                    return;
                } else if (nErrorCode == 8) {
                    CDadosCarregados.setPrintCommand(getErrorState(command),-5,"Error encrypting buffer!\r\nError allocating memory to buffers!","1.1039", command.origin);
                    return;
                } else if (nErrorCode == 9) {
                    CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error encrypting buffer!\r\nUser signature doesn't match!","1.1040", command.origin);
                    return;
                } else {
                    CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error encrypting buffer!","1.1041", command.origin);
                    return;
                }
            } else {
                // On success the encrypted bytes, limited to nDestSize[0], become a string stored
                // in the target named by the raw destino token.
                form.SetTarget(destino, CUtil.bytesToString((byte[]) dwOut, nDestSize[0]),
                        true, true, getVars(command));
                CDadosCarregados.clearPrintCommand(getErrorState(command));
            }
        }
    }

    // DECRYPT "modo,senha,utf16,origem,destino,perfil"
    void handleDecryptCommand(ScriptCommand command) {
        // Parses the same six tokens as the encrypt handler but has no reserved-key branches, so
        // every key goes to the cipher. destino is evaluated and fixed as a path only in file
        // mode; otherwise it stays a target name.
        CMyToken tok = new CMyToken(getParameter(command), argSeparator);
        int operation = CUtil.StringToInt(evaluateText( tok.GetNextToken(), getVars(command)));
        String chave = evaluateString( CUtil.replaceEscapes( tok.GetNextToken(), CDadosCarregados.escapeChars, true), getVars(command));
        boolean source_is_utf16 = CUtil.StringToInt( evaluateText(tok.GetNextToken(), getVars(command)) ) == 1;
        String origem = evaluateString( tok.GetNextToken(), getVars(command));
        String destino = tok.GetNextToken();

        if (operation == 1) {
            origem = CUtil.fixPath(origem);
            destino = CUtil.fixPath(evaluateString( destino, getVars(command)));
        }

        boolean usar_perfil = CUtil.StringToInt( evaluateText(tok.GetNextToken(), getVars(command)) ) == 1;

        // chave de exemplo; configurar com a chave real do cifrador
        int[] nKey = new int[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
        int nErrorCode = 0;

        // As in encryption, keys beyond 32 characters are cut to 32, so a long key still matches
        // the first 32 characters that were used when encrypting.
        if (chave.length() > 32)
            chave = CUtil.left(chave, 32);

        StringHolder sDataHora = new StringHolder("");
        StringHolder sMilissegundos = new StringHolder("");
        CUtil.fillNowDateTimeMillis(sDataHora, sMilissegundos);
        String arquivo_usarPressionado = CUtil.fixPath(CDadosCarregados.tempDir + "\\" + "Temp_" + sDataHora.value + sMilissegundos.value);
        String arquivoAntigo = CUtil.fixPath(CDadosCarregados.tempDir + "\\" + "Temp2_" + sDataHora.value + sMilissegundos.value);

        // File mode mirrors encryption: output goes directly to a distinct destination, or to
        // Temp_ followed by a rename swap through Temp2_ when source equals destination.
        if (operation == 1) {
            // Verifica se arquivo origem = destino
            if (!origem.equals(destino)) {
                nErrorCode = NativeDCipher.DecryptFile(origem, destino, chave, nKey, usar_perfil, true);
            } else {
                nErrorCode = NativeDCipher.DecryptFile(origem, arquivo_usarPressionado, chave, nKey, usar_perfil, true);
                if (nErrorCode == 0) {
                    // Renomeia o arquivo origem para arquivoAntigo
                    File f3 = new File(origem);
                    File f4 = new File(arquivo_usarPressionado);
                    File f5 = new File(arquivoAntigo);
                    boolean b;
                    b = f3.renameTo(f5);
                    if (!b) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-514,
                                "Error decrypting file!\r\nUnable to move " + "\"" + origem + "\" to \"" + arquivoAntigo + "\"!",
                                "1.1042", command.origin);
                        return;
                    }
                    // Renomeia o arquivo de usarPressionado para origem
                    b = f4.renameTo(f3);
                    if (!b) {
                        // Renomeia o arquivo de arquivoAntigo, para voltar para origem
                        b = f5.renameTo(f3);
                        if (!b) {
                            // Não conseguiu voltar, o original fica com o nome arquivoAntigo
                            CDadosCarregados.setPrintCommand(getErrorState(command),-514,
                                    "Error decrypting file!\r\nUnable to move " + "\"" + arquivo_usarPressionado + "\" to \"" + origem + "\"!\r\nThe original file was renamed to \"" + arquivoAntigo + "\".",
                                    "1.1043", command.origin);
                            return;
                        } else {
                            CDadosCarregados.setPrintCommand(getErrorState(command),-514,
                                    "Error decrypting file!\r\nUnable to move " + "\"" + arquivo_usarPressionado + "\" to \"" + origem + "\"!",
                                    "1.1044", command.origin);
                            return;
                        }
                    }
                    // A -513 here means the decrypted content is already at the source path and
                    // only the Temp2_ copy remains.
                    b = f5.delete();
                    if (!b) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-513,
                                "Error decrypting file!\r\nError deleting temporary source file \"" + arquivoAntigo + "\"!",
                                "1.1045", command.origin);
                        return;
                    }
                }
            }
            // Error codes map to the same status codes as in encryption, with decrypt messages and
            // their own identifiers.
            if (nErrorCode == 0) {
                CDadosCarregados.clearPrintCommand(getErrorState(command));
            } else if (nErrorCode == 1) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-503,"Error decrypting file!\r\nCan't open the source file!",
                        "1.1046", command.origin);
                return;
            } else if (nErrorCode == 2) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-508,"Error decrypting file!\r\nCan't create the new file!",
                        "1.1047", command.origin);
                return;
            } else if (nErrorCode == 3) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error decrypting file!\r\nCan't encrypt the file (must be normal file)!",
                        "1.1048", command.origin);
                return;
            }  else if (nErrorCode == 4) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error decrypting file!\r\nCan't decrypt the file (must be encrypted file)!",
                        "1.1049", command.origin);
                return;
            } else if (nErrorCode == 7) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error decrypting file!\r\nError in encryption/decryption process!",
                        "1.1050", command.origin);
                return;
            } else if (nErrorCode == 8) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-5,"Error decrypting file!\r\nError allocating memory to buffers!",
                        "1.1051", command.origin);
                return;
            } else if (nErrorCode == 9) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error decrypting file!\r\nUser signature doesn't match!",
                        "1.1052", command.origin);
                return;
            } else {
                CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error decrypting file!",
                        "1.1053", command.origin);
                return;
            }
        } else {
            // Decrypting to variable, Buffer <> String
            byte dwOut[];
            byte[] bySource;
            int[] nDestSize = new int[1];
            int nBytesRead;
            String conteudo2;

            // The input count is the character length of origem, and dwOut gets that same size, so
            // the decrypted output is bounded by the input size. An empty origem skips the native
            // call and stores an empty string.
            nBytesRead = origem.length();
            if (nBytesRead > 0) {
                bySource = CUtil.stringToBytes(origem);
                dwOut = new byte[nBytesRead];

                // nDestSize receives the count of bytes written to dwOut, and only that count is
                // used by the conversions below.
                nErrorCode = NativeDCipher.DecryptFromFileOrBuffer(
                        chave, nKey, null, (byte[]) bySource, nBytesRead, (byte[]) dwOut, nDestSize,
                        usar_perfil, true);
                if (nErrorCode == 0) {
                    // In UTF-16 mode the bytes are first read as UTF-16LE and kept that way only
                    // if the first character is the U+FEFF mark added at encryption, which is then
                    // dropped. Decrypting a value encrypted from AB with the mark yields U+FEFF A
                    // B and stores AB; without the mark the bytes are reread as plain text.
                    if (source_is_utf16) {
                        conteudo2 = CUtil.utf16LeBytesToString(dwOut, 0, nDestSize[0]);
                        // An empty decrypted result has no first character to test and is stored
                        // as the empty string.
                        if (conteudo2.length() > 0) {
                            // Não veio o \uFEFF, veio normal
                            if ( conteudo2.charAt(0) != '\uFEFF'  ) {
                                conteudo2 = CUtil.bytesToString(dwOut, nDestSize[0]);
                            } else {
                                // Já transformou como utf16, agora retira o \uFEFF
                                conteudo2 = CUtil.substringFrom(conteudo2, 1);
                            }
                        }
                    } else
                        conteudo2 = CUtil.bytesToString(dwOut, nDestSize[0]);
                } else {
                    // Buffer errors follow the same mapping: 1 to -503, 2 to -508, 8 to -5 and the
                    // rest to -1.
                    if (nErrorCode == 1) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-503,"Error decrypting buffer!\r\nCan't open the source file!",
                                "1.1054", command.origin);
                        return;
                    } else if (nErrorCode == 2) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-508,"Error decrypting buffer!\r\nCan't create the new file!",
                                "1.1055", command.origin);
                        return;
                    } else if (nErrorCode == 3) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error decrypting buffer!\r\nCan't encrypt the file (must be normal file)!",
                                "1.1056", command.origin);
                        return;
                    }  else if (nErrorCode == 4) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error decrypting buffer!\r\nCan't decrypt the file (must be encrypted file)!",
                                "1.1057", command.origin);
                        return;
                    } else if (nErrorCode == 7) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error decrypting buffer!\r\nError in encryption/decryption process!",
                                "1.1058", command.origin);
                        return;
                    } else if (nErrorCode == 8) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-5,"Error decrypting buffer!\r\nError allocating memory to buffers!",
                                "1.1059", command.origin);
                        return;
                    } else if (nErrorCode == 9) {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error decrypting buffer!\r\nUser signature doesn't match!",
                                "1.1060", command.origin);
                        return;
                    } else {
                        CDadosCarregados.setPrintCommand(getErrorState(command),-1,"Error decrypting buffer!",
                                "1.1061", command.origin);
                        return;
                    }
                }
            } else {
                conteudo2 = "";
            }
            // Both the decrypted text and the empty-input case arrive here and are stored under
            // the raw destino name.
            form.SetTarget(destino, conteudo2,
                    true, true, getVars(command));
            CDadosCarregados.clearPrintCommand(getErrorState(command));
        }
    }

    // CONVERTIMAGE "origem,formato origem (ignorado),destino,formato destino,qualidade"
    // Formatos: 1=BMP, 2=JPEG, 3=GIF, 4=PCX, 5=PNG
    void convertImageFormat(ScriptCommand command) {
        // Loads the source file into a Bitmap and chooses the output format from the numeric
        // token, or from the destination extension when that token is out of range. Load failures
        // report -14, write failures -15 and memory exhaustion -5.
        int formatoDestino;
        Bitmap origem = null;
        CMyToken tok = new CMyToken(getParameter(command),argSeparator);
        String arquivoOrigem = CUtil.fixPath(evaluateString(tok.GetNextToken(), getVars(command)));
        // The source-format token is parsed and discarded; reading it keeps the destination tokens
        // in their positions.
        CUtil.StringToInt( evaluateText(tok.GetNextToken(), getVars(command)) );
        String arquivoDestino = CUtil.fixPath(evaluateString(tok.GetNextToken(), getVars(command)));
        formatoDestino = CUtil.StringToInt( evaluateText(tok.GetNextToken(), getVars(command)) );
        int quality = CUtil.StringToInt( evaluateText(tok.GetNextToken(), getVars(command)) );

        try {
            // Quality outside 1 to 100 becomes 100, so 0 and 150 both give full quality.
            if (quality <= 0 || quality > 100)
                quality = 100;

            try {
                FileInputStream stream = new FileInputStream(arquivoOrigem);
                // The whole image is decoded into memory, which is why the outer handler also
                // catches OutOfMemoryError.
                origem = BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-14,"Unable to load source file image!\r\n" + e.getMessage(),"1.603", command.origin);
                return;
            }

            try {
                // The extension test runs only for format values outside 1 to 5. It matches
                // without regard to case, so photo.jpeg or PHOTO.JPG gives 2, and an unmatched
                // extension such as .tif falls back to 1, BMP.
                if (formatoDestino < 1 || formatoDestino > 5) {
                    // Extrair o formato destino da extensão do arquivo destino
                    if (CUtil.right( arquivoDestino, 3).equalsIgnoreCase("JPG") ||
                            CUtil.right( arquivoDestino, 4).equalsIgnoreCase("JPEG"))
                        formatoDestino = 2;
                    else if (CUtil.right( arquivoDestino, 3).equalsIgnoreCase("GIF"))
                        formatoDestino = 3;
                    else if (CUtil.right( arquivoDestino, 3).equalsIgnoreCase("PCX"))
                        formatoDestino = 4;
                    else if (CUtil.right( arquivoDestino, 3).equalsIgnoreCase("PNG"))
                        formatoDestino = 5;
                    else
                        formatoDestino = 1;
                }
                File f = new File(arquivoDestino);
                switch (formatoDestino) {
                    // BMP and PCX go through CUtil writers that take the path, while JPEG and PNG
                    // are written by Bitmap.compress into a stream on the created file.
                    case 1:
                        CUtil.saveBmpFile(origem, arquivoDestino, false, false);
                        break;
                    case 2: {
                        f.createNewFile();
                        FileOutputStream fos = new FileOutputStream(f);
                        // For JPEG, quality sets the compression level.
                        origem.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                        fos.flush();
                        fos.close();
                        break;
                    }
                    // GIF is reported as unsupported with -15, and nothing is written.
                    case 3:
                        CDadosCarregados.setPrintCommand(getErrorState(command),-15,
                                "Unable to save destination file image or conversion error!" +
                                        "\r\nUnsupported file format GIF on Android!","1.1755", command.origin);
                        return;
                    case 4:
                        CUtil.savePcxFile(origem, arquivoDestino);
                        break;
                    case 5: {
                        f.createNewFile();
                        FileOutputStream fos = new FileOutputStream(f);
                        // Android's PNG encoder is lossless and ignores the quality value.
                        origem.compress(Bitmap.CompressFormat.PNG, quality, fos);
                        fos.flush();
                        fos.close();
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                CDadosCarregados.setPrintCommand(getErrorState(command),-15,
                        "Unable to save destination file image or conversion error!\r\n" + e.getMessage(),"1.602", command.origin);
                return;
            }
        } catch (OutOfMemoryError e) {
            CDadosCarregados.setPrintCommand(getErrorState(command),-5,"Out of memory!\r\n" + e.getMessage(),"1.1759", command.origin);
            return;
        }

        // Reached only when no branch returned, so the status is cleared after every written
        // format.
        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    // READIMAGESIZE "origem,formato origem (ignorado),lar,alt"
    void readImageSize(ScriptCommand command) {
        // Decodes only the header of the source image and stores its width and height into the
        // targets named by the raw lar and alt tokens. The second token is parsed and discarded so
        // that lar and alt stay in their positions.
        CMyToken tok = new CMyToken(getParameter(command),argSeparator);
        String arquivoOrigem = CUtil.fixPath(evaluateString(tok.GetNextToken(), getVars(command)));
        CUtil.StringToInt( evaluateText(tok.GetNextToken(), getVars(command)) );
        String lar = tok.GetNextToken();
        String alt = tok.GetNextToken();

        try {
            // With inJustDecodeBounds set, decodeStream allocates no pixels and fills only
            // outWidth and outHeight on o.
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Lê apenas as dimensões, sem carregar a imagem
            o.inJustDecodeBounds = true;

            try {
                FileInputStream stream = new FileInputStream(arquivoOrigem);
                BitmapFactory.decodeStream(stream, null, o);
            } catch (Exception e) {
                CDadosCarregados.setPrintCommand(getErrorState(command), -14,
                        "Unable to load source file image!\r\n" + e.getMessage(),"1.604", command.origin);
                return;
            }
            // Width and height are converted with CUtil.intToString; a 640 by 480 image stores 640
            // in lar and 480 in alt.
            form.SetTarget(lar,CUtil.intToString(o.outWidth),
                    true, false, getVars(command));
            form.SetTarget(alt,CUtil.intToString(o.outHeight),
                    true, false, getVars(command));
        } catch (OutOfMemoryError e) {
            CDadosCarregados.setPrintCommand(getErrorState(command),-5,"Out of memory!\r\n" + e.getMessage(),"1.1758", command.origin);
            return;
        }

        // The status is cleared only after both targets are set.
        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }


}
