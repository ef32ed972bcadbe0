/*
 * Parses a script's XML with SAX into a tree of ElementNode and answers questions about it: the
 * table's metadata and kind, the set pairs for a method, the operation to call and the method
 * blocks. parse builds the tree once, and every query then walks it through children and
 * attribute, which match elements by local name and attributes by exact qualified name. Method
 * blocks are the top-level script elements, keyed by their method attribute.
 */
package TordeRex;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;
import java.util.function.BiConsumer;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One parsed .rsd (table) or .rsb (procedure) script. Elements are found by local name, so
 * "rsb:call" and "api:call" are alike; attributes keep their qualified names ("xs:type").
 */
public class SchemaScript {
    /**
     * Topmost element of the script; every lookup starts from its children.
     */
    private final ElementNode root;

    private SchemaScript(ElementNode root) {
        this.root = root;
    }

    /**
     * Any parser failure, malformed XML included, is wrapped in a DriverException with code 500.
     */
    public static SchemaScript parse(String xml) throws DriverException {
        var handler = new DefaultHandler() {
            // root holds the first element opened, and current is the element whose end tag is
            // still pending.
            ElementNode root;
            ElementNode current;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) {
                // Namespace declarations become aliases, and every other attribute is kept split
                // into prefix and name.
                Vector attributes = new Vector();
                Vector aliases = new Vector();
                for (int i = 0; i < atts.getLength(); i++) {
                    String name = atts.getQName(i);
                    int colon = name.indexOf(':');
                    if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                        // "xmlns" gives alias prefix "" and "xmlns:api" gives "api", since the
                        // substring starts after the colon at index 5.
                        aliases.add(new Alias(name.length() > 5 ? name.substring(6) : "", atts.getValue(i)));
                    } else {
                        String prefix = colon < 0 ? "" : name.substring(0, colon);
                        // With no colon, colon is -1, so substring(0) keeps the whole name.
                        attributes.add(new Attribute(prefix, name.substring(colon + 1), atts.getValue(i)));
                    }
                }
                int colon = qName.indexOf(':');
                String prefix = colon < 0 ? "" : qName.substring(0, colon);
                // a bare node with this element's aliases resolves the prefix through them, then the ancestors
                ElementNode bare = new ElementNode(this.current, null, attributes, aliases, 0, 0, null, 0);
                // The prefix lookup must see this element's own declarations before the node
                // exists, hence a throwaway node with the same parent and aliases.
                String namespace = bare.resolveAlias(prefix);
                // qName "rsb:call" gives local name "call" and prefix "rsb".
                NameInfo nameInfo = new NameInfo(qName.substring(colon + 1), namespace, namespace, prefix);
                ElementNode node = new ElementNode(this.current, nameInfo, attributes, aliases, 0, 0, null, 0);
                if (this.current == null) {
                    this.root = node;
                } else {
                    // Children stay in document order, which getMetadata and findOperation rely on
                    // when they take the first match.
                    this.current.appendChild(node);
                }
                this.current = node;
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                // Going back to the parent keeps current on the element that receives the
                // following text and children.
                this.current = this.current.getParent();
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                // Text may arrive in several chunks, so it is appended rather than set.
                this.current.text.append(ch, start, length);
            }
        };
        try {
            // not namespace-aware: the scripts use prefixes they never declare (xs:, other:, api:)
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        } catch (Exception e) {
            throw new DriverException("500", "Invalid script: " + e.getMessage());
        }
        return new SchemaScript(handler.root);
    }

    /**
     * The info element's title and attributes, and its attr, input and output elements as columns
     * (inputs and outputs with property "direction"). A script with inputs or outputs but no attr
     * and no method block is a procedure; a table script is a view unless it has a writing method.
     */
    public TableMetadata getMetadata() {
        // Only the first info element is read; with none, the title is null and no columns are
        // added.
        ArrayList<ElementNode> infos = children(this.root, "info");
        ArrayList<ElementNode> items = infos.isEmpty() ? new ArrayList<>() : children(infos.get(0), null);
        String[] methods = getMethods();
        String type = "VIEW";
        // Any non-GET method makes it a table, so methods {GET} stay a view and {GET, POST} give
        // TABLE.
        for (String method : methods) {
            if (!"GET".equalsIgnoreCase(method)) {
                type = "TABLE";
            }
        }
        // All three conditions are needed: no method blocks, no attr children, and at least one
        // input or output.
        if (methods.length == 0 && items.stream().noneMatch(item -> item.getLocalName().equals("attr"))
                && items.stream().anyMatch(item -> item.getLocalName().matches("input|output"))) {
            type = "PROCEDURE";
        }
        TableMetadata metadata = new TableMetadata(infos.isEmpty() ? null : attribute(infos.get(0), "title"), type);
        if (!infos.isEmpty()) {
            // Properties keep the attributes' qualified names, such as "other:x".
            copyAttributes(infos.get(0), metadata::setProperty);
        }
        // a table's input that repeats an attr, and the "*" wildcard of Sys_Data, are no columns
        HashSet<String> attrNames = new HashSet<>();
        for (ElementNode item : items) {
            String kind = item.getLocalName();
            String name = attribute(item, "name");
            // Elements other than attr, input and output, and any item without a name, are skipped
            // too.
            if (name == null || name.equals("*") || !kind.matches("attr|input|output")
                    || kind.equals("input") && attrNames.contains(name.toLowerCase(Locale.ROOT))) {
                continue;
            }
            if (kind.equals("attr")) {
                attrNames.add(name.toLowerCase(Locale.ROOT));
            }
            String xsType = attribute(item, "xs:type");
            // xs:type wins over a plain type attribute when both are present.
            ColumnInfo column = new ColumnInfo(name, ColumnTypes.fromDetectedType(xsType != null ? xsType : attribute(item, "type")));
            copyAttributes(item, column::setProperty);
            if (!kind.equals("attr")) {
                column.setProperty("direction", kind);
            }
            metadata.addColumn(column);
        }
        return metadata;
    }

    /**
     * The script-level set pairs, then those of the method's block (a later pair replaces an
     * earlier one of the same name); method null gives the script level only.
     */
    public DataItem getSettings(String method) {
        DataItem settings = new DataItem();
        // Script-level pairs come first, so a block pair for the same attr, set later, takes
        // precedence.
        ArrayList<ElementNode> sets = children(this.root, "set");
        // With a null or unknown method, block is null and only the script-level pairs are used.
        ElementNode block = block(method);
        if (block != null) {
            sets.addAll(children(block, "set"));
        }
        for (ElementNode set : sets) {
            settings.set(attribute(set, "attr"), attribute(set, "value"));
        }
        return settings;
    }

    /**
     * The op of the first call or push in the method's block, or else the script-level one
     * (procedures, Sys_Connect); null when neither has one.
     */
    public String getOperation(String method) {
        ElementNode block = block(method);
        return findOperation(block == null ? this.root : block);
    }

    public String[] getMethods() {
        // One entry per script element in document order; a block without a method attribute
        // contributes null.
        return children(this.root, "script").stream().map(block -> attribute(block, "method")).toArray(String[]::new);
    }

    private ElementNode block(String method) {
        for (ElementNode block : children(this.root, "script")) {
            // The first block whose method matches case-insensitively wins; a null method never
            // matches.
            if (method != null && method.equalsIgnoreCase(attribute(block, "method"))) {
                return block;
            }
        }
        return null;
    }

    // method blocks below the node are not searched
    private static String findOperation(ElementNode node) {
        // The search is depth-first in document order: a child's own op is taken before anything
        // inside it is searched.
        for (ElementNode child : children(node, null)) {
            String name = child.getLocalName();
            // Only call and push elements carry the op; a call that lacks one is still searched
            // inside.
            String op = name.matches("call|push") ? attribute(child, "op") : null;
            // Nested script elements are skipped, so one method's op never leaks into another.
            if (op == null && !name.equals("script")) {
                op = findOperation(child);
            }
            if (op != null) {
                return op;
            }
        }
        return null;
    }

    // the children of that local name, all when it is null
    private static ArrayList<ElementNode> children(ElementNode node, String localName) {
        ArrayList<ElementNode> found = new ArrayList<>();
        for (Object child : node.getChildren()) {
            // Each child is cast to ElementNode, and the local name is compared case-sensitively.
            if (localName == null || ((ElementNode) child).getLocalName().equals(localName)) {
                found.add((ElementNode) child);
            }
        }
        return found;
    }

    private static String qualifiedName(Attribute attribute) {
        String prefix = attribute.getPrefix();
        // Prefix "xs" and name "type" rebuild "xs:type"; an unprefixed attribute keeps its bare
        // name.
        return prefix.isEmpty() ? attribute.getName() : prefix + ":" + attribute.getName();
    }

    private static String attribute(ElementNode node, String qualifiedName) {
        for (Object attribute : node.attributes) {
            // The first attribute with exactly this qualified name wins; no match gives null.
            if (qualifiedName(((Attribute) attribute)).equals(qualifiedName)) {
                return ((Attribute) attribute).getValue();
            }
        }
        return null;
    }

    private static void copyAttributes(ElementNode node, BiConsumer<String, String> target) {
        for (Object attribute : node.attributes) {
            // Passes every attribute except the namespace declarations, which parse stores as
            // aliases.
            target.accept(qualifiedName((Attribute) attribute), ((Attribute) attribute).getValue());
        }
    }
}
