// Build step: unpacks the support-library AARs (classes to the class path, res/ for aapt) and runs
// Debian's aapt to write R.java and the resource package that Robolectric loads.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Aars {
    /**
     * Expects args[0] as the project folder holding src/main/AndroidManifest.xml, res and assets,
     * and args[1] as the build output folder.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        // Test AARs are unpacked first with null lists, so only their jars are extracted; their
        // resources and packages are skipped.
        unpack(target.resolve("aar/test"), target.resolve("test-aar-classes"), null, null, target);
        unpack(target.resolve("aar/main"), target.resolve("classes"), resDirs, packages, target);
        Path gen = target.resolve("generated-sources/aapt");
        Files.createDirectories(gen);
        // With -m, aapt writes R.java under package folders inside the -J folder, and
        // --auto-add-overlay lets the AAR resource folders add names that the app's res lacks.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        // With several -S folders, aapt gives precedence to the leftmost, so the app's own res
        // wins over any AAR resource of the same name.
        for (String res : resDirs) { cmd.add("-S"); cmd.add(res); }
        cmd.addAll(Arrays.asList("-A", base.resolve("src/main/assets").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // aapt's output goes to this console, and a nonzero exit aborts the build step with an
        // exception.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    static void unpack(Path aars, Path classes, List<String> resDirs, Set<String> packages, Path target) throws IOException {
        // A missing AAR folder simply means nothing to unpack.
        if (!Files.isDirectory(aars)) return;
        Files.createDirectories(classes);
        try (DirectoryStream<Path> list = Files.newDirectoryStream(aars, "*.aar")) {
            for (Path aar : list) {
                // Stripping the extension gives each AAR its own aar-res subfolder, so same-named
                // resources from different libraries do not overwrite one another.
                String name = aar.getFileName().toString().replace(".aar", "");
                boolean hasRes = false, hasR = false;
                String pkg = null;
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                                // Nested jars are read as streams without being written to disk;
                                // all AARs share one classes tree, so a later entry with the same
                                // path replaces an earlier one.
                                for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                                    if (c.isDirectory()) continue;
                                    Path out = classes.resolve(c.getName());
                                    Files.createDirectories(out.getParent());
                                    Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                                }
                            }
                        } else if (resDirs != null && n.startsWith("res/") && !e.isDirectory()) {
                            Path out = target.resolve("aar-res").resolve(name).resolve(n);
                            Files.createDirectories(out.getParent());
                            try (InputStream in = zip.getInputStream(e)) {
                                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                            }
                            hasRes = true;
                        } else if (n.equals("R.txt")) {
                            // An empty R.txt means the library declares no resources.
                            hasR = e.getSize() != 0;
                        } else if (n.equals("AndroidManifest.xml")) {
                            try (InputStream in = zip.getInputStream(e)) {
                                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), "UTF-8"));
                                if (m.find()) pkg = m.group(1);
                            }
                        }
                    }
                }
                if (hasRes) resDirs.add(target.resolve("aar-res").resolve(name).resolve("res").toString());
                // Only libraries with resources and a readable manifest package get an extra R
                // class.
                if (packages != null && hasR && pkg != null) packages.add(pkg);
            }
        }
    }
}
