import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven cannot put an AAR on a class path, so this unpacks each AAR's classes.jar and
 * libs/*.jar into the output folder. Arguments: the AARs as a class path string, the output folder.
 */
public class UnpackAars {
  public static void main(String[] args) throws IOException {
    Path output = Path.of(args[1]);
    Path stamp = output.resolve(".aars");
    if (Files.exists(stamp) && Files.readString(stamp).equals(args[0])) return;
    for (String aar : args[0].split(File.pathSeparator)) {
      try (ZipFile zip = new ZipFile(aar)) {
        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
          ZipEntry entry = entries.nextElement();
          String name = entry.getName();
          if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
            unpackJar(zip.getInputStream(entry).readAllBytes(), output);
          }
        }
      }
    }
    Files.createDirectories(output);
    Files.writeString(stamp, args[0]);
  }

  private static void unpackJar(byte[] jar, Path output) throws IOException {
    try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(jar))) {
      for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
        String name = entry.getName();
        if (entry.isDirectory() || name.endsWith("module-info.class") || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
        Path target = output.resolve(name).normalize();
        if (!target.startsWith(output)) continue;
        Files.createDirectories(target.getParent());
        Files.copy((InputStream) input, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
