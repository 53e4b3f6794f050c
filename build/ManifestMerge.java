/*
 * Merges the manifests of unpacked libraries into an app manifest with the DOM API. main parses
 * the app manifest, then visits the entries of the library directory in sorted order. For each
 * library with an AndroidManifest.xml it adds the uses-permission entries and application children
 * that the app lacks, matching them by tag and android:name. An application child that is already
 * present gains only the meta-data entries it lacks. Each copied element passes through copy and
 * clean, and the merged document is written to the third argument.
 */
import java.io.File;
import java.util.Arrays;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Merges the manifests of the unpacked AARs into the app manifest: java ManifestMerge.java app.xml aarsDir out.xml */
public class ManifestMerge {
    /**
     * name() reads android:name through this URI, because namespace-aware lookups match the
     * namespace URI, not the prefix.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String TOOLS = "http://schemas.android.com/tools";

    public static void main(String[] args) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getAttributeNS would not find prefixed attributes such as
        // android:name or tools:node.
        f.setNamespaceAware(true);
        Document app = f.newDocumentBuilder().parse(new File(args[0]));
        String pkg = app.getDocumentElement().getAttribute("package");
        Element appRoot = app.getDocumentElement();
        Element application = first(appRoot, "application");
        File[] aars = new File(args[1]).listFiles();
        // Sorting fixes the merge order, because the order from listFiles is unspecified. When two
        // libraries declare the same entry, the first in sorted order is the one kept.
        Arrays.sort(aars);
        for (File aar : aars) {
            File m = new File(aar, "AndroidManifest.xml");
            // Plain files and libraries without a manifest are skipped.
            if (!m.isFile()) continue;
            Element lib = f.newDocumentBuilder().parse(m).getDocumentElement();
            for (Element perm : children(lib, "uses-permission")) {
                // Inserting before the application element keeps the permissions ahead of it, as
                // in the app manifest.
                if (find(appRoot, "uses-permission", name(perm)) == null) appRoot.insertBefore(copy(app, perm, pkg), application);
            }
            Element libApp = first(lib, "application");
            if (libApp == null) continue;
            for (Element c : children(libApp, null)) {
                // A library child marked tools:node="remove" is left out of the merge entirely.
                if ("remove".equals(c.getAttributeNS(TOOLS, "node"))) continue;
                // Children are matched by tag and android:name. For example, <service
                // android:name="a.S"> in two libraries is added once. Elements without
                // android:name compare equal to one another, so only the first such element of a
                // tag is kept.
                Element have = find(application, c.getTagName(), name(c));
                if (have == null) {
                    application.appendChild(copy(app, c, pkg));
                } else {
                    // For an entry the app already has, only its missing meta-data are merged. The
                    // library's other attributes and children for that entry are ignored.
                    for (Element meta : children(c, "meta-data")) {
                        if (find(have, "meta-data", name(meta)) == null) have.appendChild(copy(app, meta, pkg));
                    }
                }
            }
        }
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        // Indents the output so the merged manifest stays readable.
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(app), new StreamResult(new File(args[2])));
    }

    /**
     * Returns an empty string when the attribute is absent, so callers never see null.
     */
    static String name(Element e) {
        return e.getAttributeNS(ANDROID, "name");
    }

    /**
     * Returns the first direct child with the tag, or null when there is none.
     */
    static Element first(Element parent, String tag) {
        for (Element c : children(parent, tag)) return c;
        return null;
    }

    /**
     * Searches only direct children, not the whole subtree.
     */
    static Element find(Element parent, String tag, String name) {
        for (Element c : children(parent, tag)) if (name(c).equals(name)) return c;
        return null;
    }

    /**
     * Copies the live NodeList into a snapshot list, so callers can append or remove children
     * while they loop over it.
     */
    static java.util.List<Element> children(Element parent, String tag) {
        java.util.List<Element> list = new java.util.ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) list.add((Element) n);
        }
        return list;
    }

    /** Imports a library element: tools: attributes and tools:node="remove" children dropped, ${applicationId} filled in. */
    static Node copy(Document into, Element e, String pkg) {
        // The library node belongs to another Document, so it must be deep-imported before it can
        // be appended to the app document.
        Element c = (Element) into.importNode(e, true);
        clean(c, pkg);
        return c;
    }

    static void clean(Element e, String pkg) {
        NamedNodeMap attrs = e.getAttributes();
        // Iterates backwards, because removing an attribute shifts the indices after it and a
        // forward loop would skip one.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Node a = attrs.item(i);
            // The xmlns:tools declaration sits in the xmlns namespace rather than TOOLS, so it is
            // matched by name. For example, with package com.x, the value
            // "${applicationId}.provider" becomes "com.x.provider".
            if (TOOLS.equals(a.getNamespaceURI()) || "xmlns:tools".equals(a.getNodeName())) e.removeAttributeNode((org.w3c.dom.Attr) a);
            else a.setNodeValue(a.getNodeValue().replace("${applicationId}", pkg));
        }
        // Loops over a snapshot, so removeChild inside the loop does not disturb the iteration.
        for (Element c : children(e, null)) {
            if ("remove".equals(c.getAttributeNS(TOOLS, "node"))) e.removeChild(c);
            else clean(c, pkg);
        }
    }
}
