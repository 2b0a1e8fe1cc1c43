/*
 * Parses XML strings and resource files into XmlNode trees and checks tags, attributes, parent
 * links, text nodes and entities. The last test writes a big-endian file with a byte-order mark
 * beside menu.xml, so the class loader finds it there.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** XmlNode: the parser and its UTF-16 load. */
public class XmlNodeTest {
    @Test
    public void parsesTagsAttributesTextAndEntities() {
        // The prolog and the comment are skipped. The unquoted 0x1F reads as hex, 31, and &amp;
        // decodes to &.
        XmlNode root = new XmlNode("<?xml version=\"1.0\"?><!-- note --><menu title=\"A &amp; B\" id=0x1F>"
            + "<item class=\"#ff\" n=\"12\"/> some &lt;text&gt; <br /><div><i/></div></menu>");
        assertTrue(root.isTag("menu"));
        assertNull(root.parent);
        assertEquals("A & B", root.getAttribute("title"));
        assertEquals(31, root.getIntAttribute("id"));
        // The four children are item, the text node, br and div.
        assertEquals(4, root.children.length);
        XmlNode item = root.children[0];
        assertSame(root, item.parent);
        // #ff reads as hex, 255, and a missing attribute gives -1.
        assertEquals(255, item.getIntAttribute("class"));
        assertEquals(12, item.getIntAttribute("n"));
        assertEquals(-1, item.getIntAttribute("missing"));
        assertFalse(item.hasAttribute("missing"));
        // A self-closed tag has a null children array, not an empty one.
        assertNull(item.children);
        assertEquals(2, root.children[1].type);
        // Text nodes have type 2, with entities decoded and outer spaces dropped.
        assertEquals("some <text>", root.children[1].getText());
        assertTrue(root.children[2].isTag("br"));
        assertTrue(root.children[3].children[0].isTag("i"));
        // toString writes attributes in order and closes with a space before />.
        assertEquals("<item class=\"#ff\" n=\"12\" />", item.toString());
    }

    @Test
    public void quotedValuesMayHoldAnyTextAndDocumentsHaveNoSizeLimit() {
        // A quoted value may hold > or the other quote mark, and spaces may sit around =.
        XmlNode a = new XmlNode("<a t=\"x > y\" s = 'it\"s' u=\"v\"/>");
        assertEquals("x > y", a.getAttribute("t"));
        assertEquals("it\"s", a.getAttribute("s"));
        assertEquals("v", a.getAttribute("u"));
        assertNull(a.children);
        StringBuffer doc = new StringBuffer("<list>");
        for (int i = 0; i < 300; i++) doc.append("<i n=\"" + i + "\"/>");
        XmlNode list = new XmlNode(doc.append("</list>").toString());
        assertEquals(300, list.children.length);
        // All three hundred siblings parse, and the last keeps n = 299.
        assertEquals(299, list.children[299].getIntAttribute("n"));
    }

    @Test
    public void loadsUtf16InEitherByteOrder() throws Exception {
        XmlNode menu = new XmlNode(getClass(), "menu.xml");
        assertEquals("Main menu", menu.getAttribute("title"));
        assertTrue(menu.children[0].isTag("hr"));

        File dir = new File(getClass().getResource("/menu.xml").toURI()).getParentFile();
        byte[] text = "<a b=\"\u00e9\"/>".getBytes("UTF-16BE");
        FileOutputStream out = new FileOutputStream(new File(dir, "be.xml"));
        // FE FF marks big-endian UTF-16, and the é must survive the decode.
        out.write(new byte[] {(byte) 0xFE, (byte) 0xFF});
        out.write(text);
        out.close();
        XmlNode be = new XmlNode(getClass(), "be.xml");
        assertTrue(be.isTag("a"));
        assertEquals("\u00e9", be.getAttribute("b"));
    }
}
