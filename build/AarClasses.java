import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Build helper: unpacks the classes.jar inside each .aar of a folder into one class folder,
 * so that javac and the tests can put the Android libraries (served only as aar) on their class paths.
 * Usage: java build/AarClasses.java <folder of .aar files> <class folder>
 */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        // No folder, or one that can't be listed, gives null: nothing is unpacked, but the class
        // folder exists.
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        if (aars == null) return;
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classes = zip.getEntry("classes.jar");
                if (classes == null) continue;
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(classes))) {
                    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                        if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
                        Path target = out.resolve(e.getName()).normalize();
                        // Entries whose names resolve outside the class folder are skipped.
                        if (!target.startsWith(out)) continue;
                        Files.createDirectories(target.getParent());
                        // Copies the current entry only. A class found in two aars keeps the copy
                        // from whichever is unpacked last.
                        Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
