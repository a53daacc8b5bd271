package com.milerel.kclientlibv40;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativeDCipherTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  // ENCRYPT/DECRYPT with a string: the buffer the command allocates (input + 50) holds the
  // result, which decrypts back only with the same key and flag; a wrong key or flag answers 9,
  // data that is not encrypted 4, and data already encrypted can't be encrypted again (3).
  @Test
  public void buffersRoundTripOnlyWithTheSameKeyAndFlag() {
    int[] nKey = new int[19];
    byte[] plain = "Caf\u00e9 12.50 EUR".getBytes(StandardCharsets.ISO_8859_1);
    byte[] sealed = new byte[plain.length + 50];
    int[] sealedSize = new int[1];
    assertEquals(0, NativeDCipher.EncryptToFileOrBuffer(plain, plain.length, "secret", nKey, null, sealed, sealedSize, false, true));
    assertTrue(sealedSize[0] > plain.length);

    byte[] opened = new byte[sealedSize[0]];
    int[] openedSize = new int[1];
    assertEquals(0, NativeDCipher.DecryptFromFileOrBuffer("secret", nKey, null, sealed, sealedSize[0], opened, openedSize, false, true));
    assertArrayEquals(plain, Arrays.copyOf(opened, openedSize[0]));

    assertEquals(9, NativeDCipher.DecryptFromFileOrBuffer("Secret", nKey, null, sealed, sealedSize[0], opened, openedSize, false, true));
    assertEquals(9, NativeDCipher.DecryptFromFileOrBuffer("secret", nKey, null, sealed, sealedSize[0], opened, openedSize, true, true));
    assertEquals(4, NativeDCipher.DecryptFromFileOrBuffer("secret", nKey, null, plain, plain.length, opened, openedSize, false, true));
    assertEquals(3, NativeDCipher.EncryptToFileOrBuffer(sealed, sealedSize[0], "secret", nKey, null, new byte[sealedSize[0] + 50], sealedSize, false, true));
  }

  // ENCRYPT/DECRYPT with files; a source that can't be read answers 1.
  @Test
  public void filesRoundTrip() throws Exception {
    File source = folder.newFile("order.txt");
    Files.write(source.toPath(), "line 1\r\nline 2\r\n".getBytes(StandardCharsets.ISO_8859_1));
    String sealed = new File(folder.getRoot(), "order.enc").getPath();
    String opened = new File(folder.getRoot(), "order.out").getPath();
    int[] nKey = new int[19];

    assertEquals(0, NativeDCipher.EncryptFile(source.getPath(), sealed, "k", nKey, true, true));
    assertEquals(0, NativeDCipher.DecryptFile(sealed, opened, "k", nKey, true, true));
    assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(opened).toPath()));
    assertEquals(1, NativeDCipher.EncryptFile(new File(folder.getRoot(), "missing").getPath(), sealed, "k", nKey, true, true));
  }
}
