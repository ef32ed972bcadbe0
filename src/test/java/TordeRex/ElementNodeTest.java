/*
 * Exercises ElementNode path selection and child-list bookkeeping on small hand-built trees.
 * node() builds an element, with an id attribute when one is given, and appends it to its parent,
 * so children keep the order they were created in. select() passes a '/'-separated path to
 * selectPath. The first test covers a first step that names the root itself, positional and
 * attribute predicates, last(), alias prefixes, '.' and '..'. The second test covers removal,
 * index lookups and a removal recorded before the child is linked.
 */
package TordeRex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class ElementNodeTest {

    private static ElementNode node(ElementNode parent, String localName, String uri, String id) {
        Vector attributes = new Vector();
        if (id != null)
            attributes.add(new Attribute("", "id", id));
        ElementNode node = new ElementNode(parent, uri, "", localName, uri, attributes, new Vector(), 0, 0, null, 0);
        if (parent != null)
            parent.appendChild(node);
        return node;
    }

    private static ElementNode select(ElementNode root, String path) {
        return root.selectPath(new StringTokenizer(path, "/"), true);
    }

    @Test
    void selectPath() {
        ElementNode root = node(null, "root", "", null);
        // The alias binds prefix x to urn:a, so x:entry resolves while the undeclared y:entry does
        // not, and an unprefixed entry still matches despite its namespace.
        root.aliases.add(new Alias("x", "urn:a"));
        ElementNode item1 = node(root, "item", "", "1");
        node(root, "other", "", null);
        ElementNode item2 = node(root, "item", "", "2");
        ElementNode entry = node(root, "entry", "urn:a", null);
        ElementNode item3 = node(root, "item", "", "3");

        assertSame(item1, select(root, "root/item"));
        // The first step must name the starting node itself, and "other" does not.
        assertNull(select(root, "other/item"));
        // the index counts only the children of that name
        assertSame(item2, select(root, "root/item[2]"));
        assertNull(select(root, "root/item[4]"));
        assertSame(root, select(root, "root[1]"));
        assertNull(select(root, "root[2]"));
        assertSame(item3, select(root, "root/item[@id='3']"));
        // The unquoted 2 matches the attribute text "2", and * accepts any element name.
        assertSame(item2, select(root, "root/*[@id=2]"));
        // An empty quoted value matches none of the items, since each has a non-empty id.
        assertNull(select(root, "root/item[@id='']"));
        assertSame(item3, select(root, "root/item[last()]"));
        // last()-1 counts back from the third item to the second.
        assertSame(item2, select(root, "root/item[last()-1]"));
        assertSame(entry, select(root, "root/x:entry"));
        assertNull(select(root, "root/y:entry"));
        assertSame(entry, select(root, "root/entry"));
        assertSame(item2, select(root, "root/./item[2]"));
        assertSame(root, select(root, "root/item[2]/.."));
    }

    @Test
    void childList() {
        ElementNode root = node(null, "root", "", null);
        ElementNode a = node(root, "a", "", null);
        ElementNode b = node(root, "b", "", null);
        ElementNode c = node(root, "c", "", null);
        assertEquals(List.of(a, b, c), root.getChildren());

        root.removeChild(b);
        assertEquals(List.of(a, c), root.getChildren());
        assertEquals(2, root.getChildCount());
        assertSame(c, root.getChildAt(1));
        // A negative index gives the first child, while an index at or past the end gives null.
        assertSame(a, root.getChildAt(-1));
        assertNull(root.getChildAt(2));

        // a child of another node is left alone
        root.removeChild(node(a, "d", "", null));
        assertEquals(2, root.getChildCount());

        // a removal asked for before the child is linked keeps it out for good
        ElementNode late = node(null, "late", "", null);
        // setParent alone does not put late into the child list, as the assertion below shows.
        late.setParent(root);
        root.removeChild(late);
        root.appendChild(late);
        assertEquals(List.of(a, c), root.getChildren());

        root.removeChild(a);
        root.removeChild(c);
        // b was removed while it was a linked child, so appending it again succeeds, unlike late.
        root.appendChild(b);
        assertEquals(List.of(b), root.getChildren());
    }
}
