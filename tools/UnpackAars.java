import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven cannot put an AAR on a class path, so this unpacks each AAR's classes.jar and
 * libs/*.jar into the output folder, and its res/ into a folder of its own name under the resources
 * folder, for aapt. Arguments: the AARs as a class path string, the output folder, the resources
 * folder.
 */
public class UnpackAars {
  public static void main(String[] args) throws IOException {
    Path output = Path.of(args[1]);
    Path resources = Path.of(args[2]);
    Path stamp = output.resolve(".aars");
    // The stamp holds the class path of the last finished run. Equal AARs with the resources
    // folder present means nothing to redo.
    if (Files.exists(stamp) && Files.readString(stamp).equals(args[0]) && Files.isDirectory(resources)) return;
    for (String aar : args[0].split(File.pathSeparator)) {
      // Resources go under the AAR's file name, so two AARs with the same file name share a
      // folder.
      Path res = resources.resolve(Path.of(aar).getFileName().toString().replaceFirst("\\.aar$", ""));
      try (ZipFile zip = new ZipFile(aar)) {
        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
          ZipEntry entry = entries.nextElement();
          String name = entry.getName();
          if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
            unpackJar(zip.getInputStream(entry).readAllBytes(), output);
          } else if (name.startsWith("res/") && !entry.isDirectory()) {
            unpackResource(zip.getInputStream(entry).readAllBytes(), res.resolve(name).normalize(), res);
          }
        }
      }
    }
    // Written last, so an interrupted run is redone in full; the folder may not exist if no jar
    // was unpacked.
    Files.createDirectories(output);
    Files.writeString(stamp, args[0]);
  }

  /**
   * Writes one resource file. Debian's framework-res (API 29) has no android:lStar, so its
   * declaration is left out of the values files.
   */
  private static void unpackResource(byte[] content, Path target, Path res) throws IOException {
    // Entries whose names climb out of the folder with ".." are skipped.
    if (!target.startsWith(res)) return;
    Files.createDirectories(target.getParent());
    // Only XML directly inside values* folders is filtered.
    if (target.toString().endsWith(".xml") && target.getParent().getFileName().toString().startsWith("values")) {
      content = new String(content, StandardCharsets.UTF_8)
          .replaceAll("(?m)^\\s*<attr name=\"android:lStar\"/>\\R", "").getBytes(StandardCharsets.UTF_8);
    }
    Files.write(target, content);
  }

  private static void unpackJar(byte[] jar, Path output) throws IOException {
    try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(jar))) {
      for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
        String name = entry.getName();
        // Folders come from createDirectories. module-info and jar signature files are left out of
        // the merged class folder.
        if (entry.isDirectory() || name.endsWith("module-info.class") || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
        Path target = output.resolve(name).normalize();
        if (!target.startsWith(output)) continue;
        Files.createDirectories(target.getParent());
        // Same-named entries overwrite, so the later jar, and the later AAR on the path, wins.
        Files.copy((InputStream) input, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
