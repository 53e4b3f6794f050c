/*
 * Loads a small property list through XMLPropertyListNoValidateConfiguration and walks the result.
 * Top-level keys become child nodes of the root in document order. An array value comes back as a
 * collection whose dict entries are configurations of the same class, and those entries feed
 * AutoItem. A second test feeds broken documents and expects load to throw ConfigurationException
 * for each. The DOCTYPE names an external DTD, so a successful load shows the parser gets past
 * that declaration.
 */
package com.ralvonor.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnotro.cadena.car.AutoItem;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XMLPropertyListNoValidateConfigurationTest {

    /**
     * The two radios differ in description and autoPlay: Uno has a description and true, Dos an
     * empty description and false. version is an integer that is read back with getInt.
     */
    private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\">\n"
            + "  <dict>\n"
            + "    <key>secciones</key>\n"
            + "    <array>\n"
            + "      <dict>\n"
            + "        <key>title</key>\n"
            + "        <string>Radios</string>\n"
            + "        <key>Radios</key>\n"
            + "        <array>\n"
            + "          <dict>\n"
            + "            <key>title</key>\n"
            + "            <string>Uno</string>\n"
            + "            <key>description</key>\n"
            + "            <string>En vivo</string>\n"
            + "            <key>img</key>\n"
            + "            <string>https://static.cdn.radio.example/img/uno.png</string>\n"
            + "            <key>stream</key>\n"
            + "            <string>https://static.cdn.radio.example/live/uno.mp3</string>\n"
            + "            <key>autoPlay</key>\n"
            + "            <true/>\n"
            + "          </dict>\n"
            + "          <dict>\n"
            + "            <key>title</key>\n"
            + "            <string>Dos</string>\n"
            + "            <key>description</key>\n"
            + "            <string></string>\n"
            + "            <key>img</key>\n"
            + "            <string>https://static.cdn.radio.example/img/dos.png</string>\n"
            + "            <key>stream</key>\n"
            + "            <string>https://static.cdn.radio.example/live/dos.mp3</string>\n"
            + "            <key>autoPlay</key>\n"
            + "            <false/>\n"
            + "          </dict>\n"
            + "        </array>\n"
            + "      </dict>\n"
            + "    </array>\n"
            + "    <key>version</key>\n"
            + "    <integer>3</integer>\n"
            + "  </dict>\n"
            + "</plist>\n";

    @Test
    @SuppressWarnings("unchecked")
    public void nestedDictsInArraysBecomeAutoItems() throws Exception {
        XMLPropertyListNoValidateConfiguration plist = new XMLPropertyListNoValidateConfiguration();
        plist.load(new StringReader(PLIST));

        // Children keep the order of the keys: secciones first, version second.
        ConfigurationNode root = plist.getRoot();
        assertEquals("secciones", root.getChild(0).getName());
        assertEquals("version", root.getChild(1).getName());
        assertEquals(3, plist.getInt("version"));

        // The array is stored as the node's value, a collection, rather than as child nodes; each
        // dict inside it is itself a configuration of the same class.
        Collection<Object> sections = (Collection<Object>) root.getChild(0).getValue();
        XMLPropertyListNoValidateConfiguration section = (XMLPropertyListNoValidateConfiguration) sections.iterator().next();
        assertEquals("Radios", section.getString("title"));
        // getList on the nested array yields its dicts, two here, in document order.
        List<Object> radios = section.getList("Radios");
        assertEquals(2, radios.size());

        AutoItem uno = new AutoItem((XMLPropertyListNoValidateConfiguration) radios.get(0));
        assertTrue(AutoItem.validate(uno));
        assertEquals("Uno", uno.getTitle());
        assertEquals("https://static.cdn.radio.example/live/uno.mp3", uno.getStream());
        assertTrue(uno.isAutoPlay());

        AutoItem dos = new AutoItem((XMLPropertyListNoValidateConfiguration) radios.get(1));
        assertFalse(dos.isAutoPlay());
        // validate rejects Dos, the entry with the empty description and autoPlay false, while it
        // accepts Uno above.
        assertFalse(AutoItem.validate(dos));
    }

    @Test
    public void badDocumentsRaiseConfigurationException() {
        // Three failure kinds: a document cut off before its closing tags, an integer element
        // whose text is not a number, and text that is not XML at all.
        String[] broken = {
                "<plist version=\"1.0\"><dict><key>a</key><string>x</string>",
                "<plist version=\"1.0\"><dict><key>a</key><integer>x</integer></dict></plist>",
                "not a plist"
        };
        for (String xml : broken) {
            try {
                new XMLPropertyListNoValidateConfiguration().load(new StringReader(xml));
                // fail throws AssertionError, which the catch for ConfigurationException does not
                // take, so a load that succeeds still fails the test.
                fail("loaded: " + xml);
            } catch (ConfigurationException expected) {
                // the callers catch this and show their error state
            }
        }
    }
}
