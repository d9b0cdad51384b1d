/*
 * Build step (run by maven-antrun-plugin in generate-sources): makes the Android libraries usable
 * by a plain Maven build and runs aapt.
 *  - each AAR's classes.jar and libs/*.jar are unpacked into target/classes (test-only AARs into
 *    target/test-classes), its res/ is collected and its package read from its manifest;
 *  - the libraries built on the old support library are jetified first;
 *  - CirclePageIndicator and PageIndicator are taken from the ViewPagerIndicator apklib with
 *    androidx names;
 *  - aapt makes R for the app and every library package with resources, and the resource apk
 *    that Robolectric reads through com/android/tools/test_config.properties.
 * Arguments: project dir, build dir, framework-res.apk.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Prep {
    static Path project, target, resRoot, gen;
    static final Map<String, Path> libraryRes = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        project = Paths.get(args[0]);
        target = Paths.get(args[1]);
        resRoot = target.resolve("android/res");
        gen = target.resolve("generated-sources/android");
        deleteTree(target.resolve("android"));
        deleteTree(gen);
        Files.createDirectories(resRoot);
        Files.createDirectories(gen);

        Set<String> mainNames = new HashSet<>();
        for (Path aar : list(target.resolve("aars/main"), ".aar")) {
            mainNames.add(aar.getFileName().toString());
            unpackAar(aar, target.resolve("classes"));
        }
        for (Path aar : list(target.resolve("aars/test"), ".aar")) {
            if (!mainNames.contains(aar.getFileName().toString())) {
                unpackAar(aar, target.resolve("test-classes"));
            }
        }
        Path jetified = target.resolve("aars/jetified");
        Files.createDirectories(jetified);
        Set<FileMapping> mappings = new HashSet<>();
        for (Path aar : list(target.resolve("aars/support"), ".aar")) {
            mappings.add(new FileMapping(aar.toFile(), jetified.resolve(aar.getFileName()).toFile()));
        }
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null).transform(mappings, true);
        for (Path aar : list(jetified, ".aar")) {
            unpackAar(aar, target.resolve("classes"));
        }
        for (Path apklib : list(target.resolve("aars/support"), ".apklib")) {
            unpackIndicator(apklib);
        }
        aapt(args[2]);
    }

    static List<Path> list(Path dir, String suffix) throws IOException {
        List<Path> out = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> s = Files.newDirectoryStream(dir, "*" + suffix)) {
                s.forEach(out::add);
            }
        }
        Collections.sort(out);
        return out;
    }

    static void unpackAar(Path aar, Path classes) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        String pkg = null;
        Path res = resRoot.resolve(name);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) {
                        unzip(in, classes);
                    }
                } else if (n.startsWith("res/")) {
                    Path to = res.resolve(n.substring(4));
                    Files.createDirectories(to.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                } else if (n.equals("AndroidManifest.xml")) {
                    try (InputStream in = zip.getInputStream(e)) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                                .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
        }
        if (Files.isDirectory(res) && pkg != null) {
            fixAndroidAttrs(res);
            libraryRes.put(pkg, res);
        }
    }

    static void unzip(InputStream jar, Path into) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/")) continue;
            Path to = into.resolve(n);
            Files.createDirectories(to.getParent());
            Files.copy(zin, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** aapt 1 rejects a format on a redeclared android: attribute (constraintlayout 2.x). */
    static void fixAndroidAttrs(Path res) throws IOException {
        Pattern attr = Pattern.compile("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")|<attr\\s+(name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"");
        try (var files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".xml"))::iterator) {
                if (!f.getParent().getFileName().toString().startsWith("values")) continue;
                String text = Files.readString(f);
                String fixed = attr.matcher(text).replaceAll(m -> "<attr " + (m.group(1) != null ? m.group(1) : m.group(2)));
                if (!fixed.equals(text)) Files.writeString(f, fixed);
            }
        }
    }

    static void unpackIndicator(Path apklib) throws IOException {
        Path res = resRoot.resolve("viewpagerindicator");
        Path src = gen.resolve("com/viewpagerindicator");
        Files.createDirectories(src);
        try (ZipFile zip = new ZipFile(apklib.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("src/com/viewpagerindicator/CirclePageIndicator.java")
                        || n.equals("src/com/viewpagerindicator/PageIndicator.java")) {
                    String text;
                    try (InputStream in = zip.getInputStream(e)) {
                        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    text = text.replace("android.support.v4.view.ViewPager", "androidx.viewpager.widget.ViewPager")
                            .replace("android.support.v4.view.", "androidx.core.view.");
                    Files.writeString(src.resolve(n.substring(n.lastIndexOf('/') + 1)), text);
                } else if (n.startsWith("res/")) {
                    Path to = res.resolve(n.substring(4));
                    Files.createDirectories(to.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        libraryRes.put("com.viewpagerindicator", res);
    }

    static void aapt(String frameworkRes) throws Exception {
        Path main = project.resolve("src/main");
        Path apk = target.resolve("android/resources.ap_");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", main.resolve("AndroidManifest.xml").toString(), "-I", frameworkRes,
                "-S", main.resolve("res").toString()));
        for (Path res : libraryRes.values()) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        if (Files.isDirectory(main.resolve("assets"))) {
            cmd.add("-A");
            cmd.add(main.resolve("assets").toString());
        }
        cmd.addAll(List.of("-J", gen.toString(), "--extra-packages", String.join(":", libraryRes.keySet()),
                "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_merged_manifest=" + main.resolve("AndroidManifest.xml").toAbsolutePath() + "\n"
                + "android_custom_package=guru.cup.coffee\n");
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
