/*
 * Prepares Android library archives for a plain-JVM build: every AAR in the second class-path list
 * is extracted into a numbered folder under target/aar and its jars into the class output, and the
 * main ones' manifests are merged into the app's. aapt then produces the R sources and a resource
 * package, and a properties file points tests at both. Two stamp files gate the work. The library
 * key covers both AAR lists and this source file's timestamp. The resource key adds the arguments
 * and listings of the manifest, res and assets trees. Unpacking must come before mergeManifests,
 * which reads the manifests it extracted.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build step run by Maven at generate-sources (plain `java AarTool.java`, nothing compiled first), from the project dir.
 * Args: main AAR list, test AAR list (class paths written by dependency:build-classpath), R package, extra R packages.
 * Unpacks each AAR (classes into target/classes, or target/test-classes for test-only AARs), merges the library
 * manifests into the app's, runs aapt v1 for R sources and target/resources.ap_, and writes Robolectric's test config.
 */
public class AarTool {
    /**
     * Namespace URIs for reading android:name and for finding the tools: attributes that clean
     * strips from the merged manifest.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android", TOOLS = "http://schemas.android.com/tools";
    /**
     * T is absolute, so every path built from it and passed to aapt or written into the config
     * file is absolute; RES stays relative to the working directory.
     */
    static final Path T = Path.of("target").toAbsolutePath(), WORK = T.resolve("aar"), RES = Path.of("src/main/res");
    static final Path MANIFEST = Path.of("src/main/AndroidManifest.xml"), MERGED = T.resolve("AndroidManifest.xml");
    static final Path APK = T.resolve("resources.ap_"), GEN = T.resolve("generated-sources/r");
    /**
     * Sits in the test class output under com/android/tools, so it is found on the test class path
     * at that resource path.
     */
    static final Path CONFIG = T.resolve("test-classes/com/android/tools/test_config.properties");

    public static void main(String[] a) throws Exception {
        // Only AARs in the second list are iterated; the first list only marks which of them are
        // main, so a main AAR must appear in both.
        List<Path> main = aars(a[0]), all = aars(a[1]);
        List<String> libs = new ArrayList<>(); // the main AARs' folders under target/aar, in class-path order
        // Changing either list, their order, or this source file's timestamp changes the key and
        // forces a full re-extraction.
        String libKey = all + " " + main + " " + Files.getLastModifiedTime(Path.of("src/build/AarTool.java"));
        // Fresh only if the stored key matches and target/classes exists.
        boolean fresh = stamp("libs", libKey, T.resolve("classes"));
        // Wiping the whole folder drops folders of AARs no longer listed, since their numbers may
        // have shifted.
        if (!fresh) deleteTree(WORK);
        Files.createDirectories(WORK);
        for (int i = 0; i < all.size(); i++) {
            // Index prefix plus file name, e.g. i=3 and x.aar give "03-x.aar"; two AARs with the
            // same file name still get separate folders.
            String dir = String.format("%02d-%s", i, all.get(i).getFileName());
            if (!fresh) unpack(all.get(i), WORK.resolve(dir), main.contains(all.get(i)));
            // libs is filled even on a fresh run, because the manifest merge and the -S arguments
            // need it.
            if (main.contains(all.get(i))) libs.add(dir);
        }
        // Written only after every unpack succeeded, so an exception midway leaves the old key and
        // the next run redoes the work.
        Files.writeString(WORK.resolve("libs.stamp"), libKey);
        // Includes libKey, so any library change also forces the resource step; listing adds each
        // file's modification time and size.
        String resKey = libKey + String.join(" ", a) + listing(MANIFEST) + listing(RES) + listing(Path.of("src/main/assets"));
        // Skips only when both the resource package and the config file still exist.
        if (stamp("res", resKey, APK, CONFIG)) return;
        String pkg = mergeManifests(libs);
        // -f overwrites, -m writes R under package folders in GEN, and --auto-add-overlay lets
        // later -S folders add resources the first lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MERGED.toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", GEN.toString(), "-F", APK.toString()));
        // aapt gives the leftmost -S folder precedence, so the app's res comes first and overrides
        // any library resource of the same name.
        if (Files.isDirectory(RES)) cmd.addAll(List.of("-S", RES.toString()));
        for (String l : libs) if (Files.isDirectory(WORK.resolve(l).resolve("res"))) cmd.addAll(List.of("-S", WORK.resolve(l).resolve("res").toString()));
        Path assets = T.resolve("assets");
        // Rebuilt on every resource run so assets of dropped libraries do not linger.
        deleteTree(assets);
        // Copies overwrite, so a later library replaces an earlier one's file of the same path,
        // and the app's own assets, copied last, win over all.
        for (String l : libs) copyTree(WORK.resolve(l).resolve("assets"), assets);
        copyTree(Path.of("src/main/assets"), assets);
        // copyTree creates folders only for files it copies, so the folder exists only if some
        // asset was found.
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        // a[2] is the package of the main R class; aapt also writes an R class for each package in
        // a[3].
        cmd.addAll(List.of("--custom-package", a[2], "--extra-packages", a[3]));
        // Cleared so R files of packages no longer requested do not stay.
        deleteTree(GEN);
        Files.createDirectories(GEN);
        // inheritIO shows aapt's output in the build log; a non-zero exit throws before the res
        // stamp is written, so the next run retries.
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed: " + cmd);
        Files.createDirectories(CONFIG.getParent());
        // Both paths are absolute because they derive from T.
        Files.writeString(CONFIG, "android_merged_manifest=" + MERGED + "\nandroid_resource_apk=" + APK
                + "\nandroid_custom_package=" + a[2] + "\n");
        // Written last, after aapt and the config succeed.
        Files.writeString(WORK.resolve("res.stamp"), resKey);
        System.out.println("AarTool: " + all.size() + " AARs, app package " + pkg + ", R in " + GEN);
    }

    /**
     * Reads a file holding one path list; an empty or blank file gives an empty list, otherwise it
     * splits on the platform separator (":" on Unix, ";" on Windows).
     */
    static List<Path> aars(String listFile) throws IOException {
        String s = Files.readString(Path.of(listFile)).trim();
        return s.isEmpty() ? new ArrayList<>() : Arrays.stream(s.split(File.pathSeparator)).map(Path::of).collect(Collectors.toList());
    }

    /** True when the stamp holds this key and the outputs exist: the step can be skipped. */
    static boolean stamp(String name, String key, Path... outputs) throws IOException {
        Path f = WORK.resolve(name + ".stamp");
        // All three must hold: the stamp file exists, its whole text equals the key, and every
        // listed output exists.
        return Files.exists(f) && Files.readString(f).equals(key) && Arrays.stream(outputs).allMatch(Files::exists);
    }

    /**
     * Missing paths give "". Every entry under p, p included, becomes "path@mtime/length", e.g.
     * "res/values/a.xml@123/45"; sorting keeps the key independent of walk order.
     */
    static String listing(Path p) throws IOException {
        if (!Files.exists(p)) return "";
        try (Stream<Path> s = Files.walk(p)) {
            return s.map(f -> f + "@" + f.toFile().lastModified() + "/" + f.toFile().length()).sorted().collect(Collectors.joining(" "));
        }
    }

    static void unpack(Path aar, Path dir, boolean main) throws IOException {
        // The whole AAR, manifest and res included, goes into its numbered folder.
        unzip(Files.newInputStream(aar), dir);
        Path out = T.resolve(main ? "classes" : "test-classes");
        List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
        if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
            s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
        }
        // An AAR without classes.jar is skipped here by the existence check.
        for (Path jar : jars) if (Files.exists(jar)) unzip(Files.newInputStream(jar), out);
        // Only main AARs' res folders go to aapt, so only they get their values*.xml files
        // (values, values-v21 and so on) rewritten in place.
        if (main && Files.isDirectory(dir.resolve("res"))) try (Stream<Path> s = Files.walk(dir.resolve("res"))) {
            for (Path f : s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")).toList())
                Files.writeString(f, fixValues(Files.readString(f)));
        }
    }

    /**
     * Closing the ZipInputStream also closes the stream passed in.
     */
    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                // Normalizing folds "..", so an entry whose path would land outside dir fails the
                // startsWith check and is skipped.
                Path f = dir.resolve(e.getName()).normalize();
                // Only the top-level module-info.class is skipped; one nested under another folder
                // is still written.
                if (e.isDirectory() || !f.startsWith(dir) || e.getName().equals("module-info.class")) continue;
                // Directory entries are skipped, so parent folders are made from each file's path.
                Files.createDirectories(f.getParent());
                // Copies just the current entry's bytes, replacing any file from an earlier jar.
                Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt v1 rejects some aapt2-era values: rewrite them. */
    static String fixValues(String s) {
        // Only self-closing tags with the name alone change, e.g. <id name="a"/> becomes <item
        // type="id" name="a"/>.
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // attr tags naming an android: attribute lose their format attribute, e.g. <attr
        // name="android:textSize" format="dimension"/> becomes <attr name="android:textSize"/>.
        s = replace(s, Pattern.compile("<attr\\s[^>]*name=\"android:[^>]*>"), m -> m.group().replaceAll("\\sformat=\"[^\"]*\"", ""));
        return replace(s, Pattern.compile("<declare-styleable\\b.*?</declare-styleable>", Pattern.DOTALL), m -> {
            // A new set per styleable block, so the same attr in two different styleables is kept
            // in both.
            Set<String> seen = new HashSet<>(); // drop a repeated <attr> inside one styleable
            // Keeps the first attr of each name, whether self-closing or with a body, and removes
            // later ones along with their leading whitespace.
            return replace(m.group(), Pattern.compile("\\s*<attr\\b[^>]*?name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL),
                    n -> seen.add(n.group(1)) ? n.group() : "");
        });
    }

    static String replace(String s, Pattern p, java.util.function.Function<MatchResult, String> f) {
        // quoteReplacement keeps any $ or \ in the returned text literal instead of being read as
        // group references.
        return p.matcher(s).replaceAll(m -> Matcher.quoteReplacement(f.apply(m)));
    }

    /** The app's manifest plus each library's uses-permission, permission and application children; returns the app package. */
    static String mergeManifests(List<String> libs) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Needed for getAttributeNS and getNamespaceURI to see the android and tools namespaces.
        dbf.setNamespaceAware(true);
        Document app = dbf.newDocumentBuilder().parse(MANIFEST.toFile());
        Element root = app.getDocumentElement(), appl = child(root, "application");
        // An app manifest without application gets an empty one, so library application children
        // always have a parent.
        if (appl == null) appl = (Element) root.appendChild(app.createElement("application"));
        // Empty if the app manifest has no package attribute; clean puts this value in place of
        // ${applicationId}.
        String pkg = root.getAttribute("package");
        for (String l : libs) {
            Element lib = dbf.newDocumentBuilder().parse(WORK.resolve(l).resolve("AndroidManifest.xml").toFile()).getDocumentElement();
            String libPkg = lib.getAttribute("package");
            List<Element> items = new ArrayList<>();
            // startsWith also takes uses-permission-sdk-23 along with uses-permission.
            for (Element e : children(lib)) if (e.getTagName().startsWith("uses-permission") || e.getTagName().equals("permission")) items.add(e);
            Element libAppl = child(lib, "application");
            // Every element child of the library's application is a candidate: components,
            // meta-data and any other tag.
            if (libAppl != null) items.addAll(children(libAppl));
            for (Element e : items) {
                String name = e.getAttributeNS(ANDROID, "name");
                boolean component = List.of("activity", "activity-alias", "service", "receiver", "provider").contains(e.getTagName());
                // Relative component names are resolved against the library package: ".Foo" in
                // package a.b becomes "a.b.Foo", and line below turns "Foo" into "a.b.Foo"; dotted
                // names stay as they are.
                if (component && name.startsWith(".")) e.setAttributeNS(ANDROID, "android:name", libPkg + name);
                else if (component && !name.isEmpty() && !name.contains(".")) e.setAttributeNS(ANDROID, "android:name", libPkg + "." + name);
                // Items marked tools:node="remove" or "removeAll" are not copied.
                if (e.getAttributeNS(TOOLS, "node").startsWith("remove")) continue;
                // Library top-level items go under the app root and application children under the
                // app's application; a match is the same tag and android:name, e.g. a second
                // INTERNET uses-permission finds the first.
                Element parent = e.getParentNode() == lib ? root : appl, same = find(parent, key(e));
                // Root-level items go just before application so permissions precede it;
                // insertBefore with null appends application children; importNode makes a deep
                // copy owned by the app document.
                if (same == null) parent.insertBefore(app.importNode(e, true), parent == root ? appl : null);
                else for (Element m : children(e)) // e.g. each Firebase library adds its registrars to one service
                    if (m.getTagName().equals("meta-data") && find(same, key(m)) == null) same.appendChild(app.importNode(m, true));
            }
        }
        // Runs after merging, so library attributes are cleaned and get the app package too.
        clean(root, pkg);
        app.normalizeDocument();
        Files.createDirectories(T);
        // A default Transformer writes the DOM unchanged to the merged manifest.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(app), new StreamResult(MERGED.toFile()));
        return pkg;
    }

    /** Drops tools: attributes and fills in ${applicationId}. */
    static void clean(Element e, String pkg) {
        NamedNodeMap attrs = e.getAttributes();
        // Walks backward because removing an attribute shifts the indices of those after it.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr at = (Attr) attrs.item(i);
            // Matching on the value also drops the xmlns:tools declaration itself; every other
            // attribute gets ${applicationId} replaced by the app package.
            if (TOOLS.equals(at.getNamespaceURI()) || TOOLS.equals(at.getValue())) e.removeAttributeNode(at);
            else at.setValue(at.getValue().replace("${applicationId}", pkg));
        }
        for (Element c : children(e)) clean(c, pkg);
    }

    /**
     * Elements without android:name get "tag " with a trailing space, so two same-tag elements
     * without a name count as one.
     */
    static String key(Element e) {
        return e.getTagName() + " " + e.getAttributeNS(ANDROID, "name");
    }

    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        // Only element children are kept; text, comments and whitespace nodes are skipped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) out.add((Element) n);
        return out;
    }

    static Element child(Element e, String tag) {
        // The first child with that tag, or null when none has it.
        return children(e).stream().filter(c -> c.getTagName().equals(tag)).findFirst().orElse(null);
    }

    static Element find(Element parent, String key) {
        // The first child with the same key, or null.
        return children(parent).stream().filter(c -> key(c).equals(key)).findFirst().orElse(null);
    }

    static void copyTree(Path from, Path to) throws IOException {
        // A missing source is skipped, which lets callers pass folders that may not exist.
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.filter(Files::isRegularFile).toList()) {
                // Going through toString lets the relative path resolve under a target that may
                // belong to another file system.
                Path dest = to.resolve(from.relativize(f).toString());
                Files.createDirectories(dest.getParent());
                Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts each child before its parent folder, so folders are empty when
            // deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}
