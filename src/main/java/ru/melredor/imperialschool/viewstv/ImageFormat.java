/*
 * Normalises image format names and checks file contents against them: "jpeg" and "jpg" both map
 * to "jpg", and anything other than png or jpg throws IllegalArgumentException rather than
 * returning false. fromURL decides the format from the path extension only, so a query string does
 * not affect it.
 */
package ru.melredor.imperialschool.viewstv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class ImageFormat {
  public static String canonical(String requested) {
    String r=requested.toLowerCase(Locale.ROOT);
    if (r.equals("png")) return "png";
    if (r.equals("jpg") || r.equals("jpeg")) return "jpg";
    throw new IllegalArgumentException("Неподдерживаемый формат изображения");
  }

  public static String fromURL(String url) {
    String path=Protocol.url(url).getPath().toLowerCase(Locale.ROOT);
    if (path.endsWith(".png")) return "png"; if (path.endsWith(".jpg")||path.endsWith(".jpeg")) return "jpg";
    throw new IllegalArgumentException("Неверное расширение изображения");
  }

  // Checks the file's magic bytes: JPEG starts with FF D8 FF, PNG with its 8-byte signature
  public static boolean signature(File file, String requestedFormat) throws IOException {
    byte[] b=new byte[8]; int n=0;
    // Reads in a loop because a single read may return fewer bytes. A file shorter than the
    // required prefix fails the check: JPEG needs 3 bytes, PNG all 8.
    try (InputStream in=new FileInputStream(file)) { while (n<8) { int r=in.read(b,n,8-n); if (r<0) break; n+=r; } }
    return canonical(requestedFormat).equals("jpg") ? n>=3&&(b[0]&255)==0xff&&(b[1]&255)==0xd8&&(b[2]&255)==0xff :
      n==8&&(b[0]&255)==0x89&&b[1]=='P'&&b[2]=='N'&&b[3]=='G'&&b[4]==13&&b[5]==10&&b[6]==26&&b[7]==10;
  }

}
