// Build helper run by the pom (antrun, generate-sources): Maven cannot put AAR classes on a class
// path, so this unzips each AAR's classes.jar and libs/*.jar into a class folder (main AARs into
// target/classes, test-only ones into target/test-classes), copies the main AARs' res (rewritten
// for Debian's aapt 1), and runs aapt to make resources.ap_ and the library R classes.
// Usage: java build/Aars.java <target dir> <manifest> <app res> <framework-res.apk> <assets>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class Aars {
    public static void main(String[] a) throws Exception {
        Path target = Paths.get(a[0]);
        Path main = target.resolve("aars/main"), all = target.resolve("aars/all");
        Path res = target.resolve("aar-res"), gen = target.resolve("generated-sources/r");
        Set<String> mainNames = new TreeSet<>();
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", a[1], "-I", a[3], "-A", a[4], "-S", a[2], "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        Set<String> packages = new TreeSet<>();
        Files.createDirectories(gen);
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(main, "*.aar")) {
            for (Path aar : ds) {
                mainNames.add(aar.getFileName().toString());
                String name = aar.getFileName().toString().replace(".aar", "");
                String pkg = unpack(aar, target.resolve("classes"), res.resolve(name));
                if (pkg != null && Files.isDirectory(res.resolve(name + "/res"))) {
                    cmd.add("-S");
                    cmd.add(res.resolve(name + "/res").toString());
                    packages.add(pkg);
                }
            }
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(all, "*.aar")) {
            for (Path aar : ds) {
                if (!mainNames.contains(aar.getFileName().toString())) unpack(aar, target.resolve("test-classes"), null);
            }
        }
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The checked-in R.java is the app's only R.
        Files.deleteIfExists(gen.resolve("ru/draverio/executor/R.java"));
    }

    /** Unzips the AAR's jars into classes; copies res when resDir is given; returns the package of a non-empty R.txt. */
    static String unpack(Path aar, Path classes, Path resDir) throws IOException {
        String pkg = null;
        boolean hasR = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    unzip(zip.getInputStream(e), classes);
                } else if (resDir != null && n.startsWith("res/")) {
                    Path out = resDir.resolve(n);
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    if (n.endsWith(".xml")) {
                        String s = new String(data, "UTF-8")
                            .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("\\s*android:lStar=\"[^\"]*\"", "")
                            .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                            .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "");
                        data = s.getBytes("UTF-8");
                    }
                    Files.write(out, data);
                } else if (n.equals("AndroidManifest.xml")) {
                    String m = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                    java.util.regex.Matcher mm = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                    if (mm.find()) pkg = mm.group(1);
                } else if (n.equals("R.txt")) {
                    hasR = zip.getInputStream(e).readAllBytes().length > 0;
                }
            }
        }
        return hasR ? pkg : null;
    }

    static void unzip(InputStream in, Path dest) throws IOException {
        try (ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/MANIFEST")) continue;
                Path out = dest.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
