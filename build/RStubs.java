/*
 * Rewrites the app's R.java so that its nested classes are no longer final, and collects their
 * names. It then writes one R.java into outDir for each library package. The packages come from
 * the colon-separated fourth argument and from the package attribute of each library that has a
 * non-empty R.txt. Every nested class of a generated R extends the app R's class of the same name,
 * so it inherits the app's ids.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gives every library package an R whose nested classes extend the app's R, so library bytecode and
 * the app's other packages read the one set of ids: java RStubs.java appR.java aarsDir outDir pkg1:pkg2...
 */
public class RStubs {
    public static void main(String[] args) throws Exception {
        Path appR = Path.of(args[0]);
        // The final modifier is removed so that the generated stubs can subclass these classes.
        // The file is rewritten in place.
        String src = Files.readString(appR).replace("public static final class ", "public static class ");
        Files.writeString(appR, src);
        List<String> nested = new ArrayList<>();
        // Matches the rewritten source, so "public static class string" yields "string".
        Matcher m = Pattern.compile("public static class (\\w+)").matcher(src);
        while (m.find()) nested.add(m.group(1));
        // A TreeSet removes packages that are named twice and writes them in sorted order.
        TreeSet<String> packages = new TreeSet<>(List.of(args[3].split(":")));
        Pattern pkgAttr = Pattern.compile("package=\"([^\"]+)\"");
        for (File aar : new File(args[1]).listFiles()) {
            File rtxt = new File(aar, "R.txt");
            File manifest = new File(aar, "AndroidManifest.xml");
            if (!rtxt.isFile() || rtxt.length() == 0 || !manifest.isFile()) continue;
            Matcher p = pkgAttr.matcher(Files.readString(manifest.toPath()));
            if (p.find()) packages.add(p.group(1));
        }
        // Removes the app's own package so that its R.java is not replaced by a stub that extends
        // itself.
        packages.remove("com.evnotro.cadena");
        for (String pkg : packages) {
            StringBuilder r = new StringBuilder("package " + pkg + ";\npublic final class R {\n    private R() {}\n");
            for (String n : nested) {
                r.append("    public static final class ").append(n).append(" extends com.evnotro.cadena.R.").append(n)
                        .append(" {\n        private ").append(n).append("() {}\n    }\n");
            }
            // For example, package a.b is written to outDir/a/b/R.java.
            Path out = Path.of(args[2], pkg.replace('.', '/'), "R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, r.append("}\n").toString());
        }
    }
}
