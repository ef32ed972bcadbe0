/*
 * A node in an element tree that keeps its name data, attributes, prefix-to-URI aliases, text and
 * source position. Children form a doubly linked list with first and last pointers and a count. A
 * Vector snapshot of them is built on demand and dropped on every insert or remove. selectPath
 * walks one path step per token from a StringTokenizer. A step may be ".", "..", a plain or
 * prefixed name, or "*", and may carry one predicate: "[n]", "[@attr=value]" or "[last()-n]".
 * Prefixes resolve through resolveAlias, which climbs the parent chain.
 */
package TordeRex;

import java.util.StringTokenizer;
import java.util.Vector;

class ElementNode extends NodeBase {

    private NameInfo nameInfo;

    /**
     * True for the no-argument and string-name constructors, false when a ready NameInfo is passed
     * in.
     */
    private boolean fromDefinition;

    Vector aliases;

    Vector attributes;

    // children whose removal was requested before they were linked in; they are never added
    Vector pendingRemovals = new Vector();

    /**
     * Collects the element's character data; getText returns its current contents.
     */
    StringBuffer text = new StringBuffer(16);

    private ElementNode parent;

    private ElementNode prevSibling;

    int startRow;
    int endRow = 0;
    int position;
    int pageSize = 0;
    int columnIndex;
    Object userData = null;
    /**
     * Kept equal to the number of linked children: raised in insertAfter and lowered in
     * removeChild.
     */
    private int childCount;

    Owner owner = null;

    private ElementNode nextSibling;

    private ElementNode firstChild;

    private ElementNode lastChild;

    /**
     * Null whenever the child list has changed since the last getChildren call.
     */
    Vector childCache;

    public ElementNode() {
        aliases = new Vector();
        attributes = new Vector();
        nameInfo = new NameInfo();
        fromDefinition = true;
    }

    public ElementNode(ElementNode parent, String namespace, String prefix, String localName, String uri, Vector attributes,
            Vector aliases, int startRow, int position, Owner owner, int columnIndex) {
        this.parent = parent;
        this.nameInfo = new NameInfo(localName, uri, namespace, prefix);
        this.fromDefinition = true;
        this.attributes = attributes;
        this.aliases = aliases;
        this.startRow = startRow;
        this.position = position;
        this.owner = owner;
        this.columnIndex = columnIndex;
    }

    ElementNode(ElementNode parent, NameInfo nameInfo, Vector attributes, Vector aliases, int startRow, int position, Owner owner,
            int columnIndex) {
        this.parent = parent;
        this.nameInfo = nameInfo;
        this.fromDefinition = false;
        this.attributes = attributes;
        this.aliases = aliases;
        this.startRow = startRow;
        this.position = position;
        this.columnIndex = columnIndex;
        this.owner = owner;
    }

    /**
     * Compares by identity, not equals, walking from firstChild.
     */
    public boolean containsChild(ElementNode child) {
        for (ElementNode eachChild = firstChild; eachChild != null; eachChild = eachChild.nextSibling) {
            if (child == eachChild)
                return true;
        }
        return false;
    }

    public String getLocalName() {
        return this.nameInfo.localName;
    }

    public String getNamespace() {
        return this.nameInfo.namespace;
    }

    public String getPrefix() {
        return this.nameInfo.prefix;
    }

    public String getKey() {
        return this.nameInfo.key;
    }

    /**
     * Builds the path recursively from the root down, one "/" before each local name; a root "a"
     * with child "b" gives "/a/b".
     */
    public String getPath() {
        String element;

        String path = ""; //$NON-NLS-1$

        if (this.parent != null) {
            path = this.parent.getPath();
        }

        element = getLocalName();

        path = path + "/" + element; //$NON-NLS-1$

        return path;
    }

    public ElementNode getParent() {
        return this.parent;
    }

    public void setParent(ElementNode parent) {
        this.parent = parent;
    }

    public int getChildCount() {
        return this.childCount;
    }

    /**
     * Returns the cached Vector itself, so callers share it until the next change discards it.
     */
    public Vector getChildren() {
        if (this.childCache == null) {
            this.childCache = new Vector(this.childCount);
            for (ElementNode child = this.firstChild; child != null; child = child.nextSibling) {
                this.childCache.add(child);
            }
        }
        return this.childCache;
    }

    /**
     * An alias matches on either its prefix or its URI and yields the URI. The nearest ancestor
     * with a match wins, and "" comes back when no node up to the root has one.
     */
    public String resolveAlias(String prefix) {
        for (int i = 0; i < this.aliases.size(); i++) {
            Alias mapping = (Alias) this.aliases.get(i);
            if (mapping.getPrefix().equals(prefix) || mapping.getUri().equals(prefix)) {
                return mapping.getUri();
            }
        }
        if (this.parent != null) {
            return this.parent.resolveAlias(prefix);
        } else {
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * With allowSelf, the first token is tested against this node rather than its children, and
     * the result is this node. Later tokens are always resolved as children. Null means no match,
     * an unresolvable prefix, or a bad predicate.
     */
    public ElementNode selectPath(StringTokenizer path, boolean allowSelf) {
        String token;
        ElementNode child = null;

        token = path.nextToken();

        if (token.equals(".")) { //$NON-NLS-1$
            child = this;
        } else if (token.equals("..")) { //$NON-NLS-1$
            child = this.parent;
        } else {
            int position;
            int index = 0;
            String prefix = ""; //$NON-NLS-1$
            String indexToken = ""; //$NON-NLS-1$
            String value;

            // Splits "name[pred]" into name and predicate text, trimming both.
            int bp1 = token.indexOf('[');
            if (bp1 > -1) {
                indexToken = token.substring(bp1 + 1, token.indexOf(']', bp1)).trim();
                token = token.substring(0, bp1).trim();
            }

            // "p:x" becomes the alias URI, a "/", then "x". A prefix that resolves to "" ends the
            // search with null.
            if ((position = token.indexOf(':')) != -1) {
                prefix = resolveAlias(token.substring(0, position).trim());
                if (prefix.length() == 0)
                    return null;
                if (!prefix.endsWith("/")) { //$NON-NLS-1$
                    prefix = prefix + "/"; //$NON-NLS-1$
                }
                token = prefix + token.substring(position + 1).trim();
            }

            // An empty name or "*" matches any node in matchesName.
            if (token.length() > 0 && allowSelf) {
                if (!matchesName(token))
                    return null;
            }

            // With no children and no allowSelf, this branch is skipped and the plain scan below
            // finds nothing, so null is returned.
            if ((indexToken.length() > 0) && (this.firstChild != null || allowSelf)) {
                if (isNumeric(indexToken)) {
                    index = parseIndex(indexToken);

                    // For a child, the bound is the count of all children, checked before any
                    // filtering by name.
                    if (index < 1 || (!allowSelf && index > this.childCount)) {
                        return null;
                    }

                    // Index counts only children matching the name. For "item[2]" over children
                    // item, other, item, it drops to 1 at the first, stays at the other, and
                    // reaches 0 at the third, which is returned. Too few matches end the loop with
                    // null.
                    if (!allowSelf) {
                        child = firstChild;
                        while (child != null) {
                            if (child.matchesName(token)) {
                                --index;
                            }

                            if (index == 0) {
                                break;
                            }
                            child = child.nextSibling;
                        }
                    } else {
                        // A node matched against itself can only satisfy position 1.
                        if (index != 1) {
                            return null;
                        }
                    }
                } else if (indexToken.startsWith("@")) { //$NON-NLS-1$
                    String attributeName = ""; //$NON-NLS-1$
                    String attributeValue = ""; //$NON-NLS-1$
                    // Searching from index 1 means "@=x" has no name; it falls to the else branch
                    // and is treated as a name, with the value "".
                    int equalsIndex = indexToken.indexOf('=', 1);

                    if (equalsIndex > 1) {
                        attributeName = indexToken.substring(1, equalsIndex).trim();
                        equalsIndex = equalsIndex + 1;
                        value = indexToken;
                        int quotePosition = value.length() - 1;
                        char quoteChar = value.charAt(quotePosition);
                        // Only when the token ends in a quote are that same quote character's
                        // repeats stripped after "=" and before the end. "@id='x'" gives the name
                        // "id" and the value "x".
                        if (quoteChar == '"' || quoteChar == '\'') {
                            while (equalsIndex < quotePosition && value.charAt(equalsIndex) == quoteChar) {
                                ++equalsIndex;
                            }
                        }
                        quoteChar = value.charAt(quotePosition);
                        if (quoteChar == '"' || quoteChar == '\'') {
                            while (quotePosition >= equalsIndex && value.charAt(quotePosition) == quoteChar) {
                                --quotePosition;
                            }
                        }
                        attributeValue = value.substring(equalsIndex, quotePosition + 1).trim();
                    } else {
                        // With no "=", the value stays "", so only attributes whose value is
                        // exactly "" match.
                        attributeName = indexToken.substring(1).trim();
                    }

                    if (!allowSelf) {
                        child = firstChild;
                        while (child != null) {
                            if (child.matchesName(token)) {
                                if (child.hasAttribute(attributeName, attributeValue)) {
                                    break;
                                }
                            }
                            child = child.nextSibling;
                        }
                    } else {
                        if (!hasAttribute(attributeName, attributeValue)) {
                            return null;
                        }
                    }
                } else if (indexToken.startsWith("last()")) { //$NON-NLS-1$
                    // Counts back from lastChild over matching children. "last()" picks the last
                    // match and "last()-1" the one before it. A non-numeric offset returns null.
                    index = 0;
                    int dp = indexToken.indexOf('-');
                    if (dp > -1) {
                        String indexString = indexToken.substring(dp + 1).trim();
                        if (!isNumeric(indexString))
                            return null;
                        index = parseIndex(indexString);
                    }

                    child = lastChild;
                    while (child != null) {
                        if (child.matchesName(token)) {
                            if (index == 0) {
                                break;
                            }
                            --index;
                        }
                        child = child.prevSibling;
                    }
                } else
                    return null;
            } else if (!allowSelf) {
                // With no predicate, the first child whose name matches is taken.
                child = firstChild;
                while (child != null) {
                    if (child.matchesName(token)) {
                        break;
                    }
                    child = child.nextSibling;
                }
            }
        }

        if (allowSelf) {
            child = this;
        }

        // The remaining tokens recurse from the found node, and a null result stops the walk.
        if (path.hasMoreTokens() && child != null) {
            child = child.selectPath(path, false);
        }
        return child;
    }

    public boolean matchesName(String path) {
        if (path.length() == 0 || path.equals("*")) //$NON-NLS-1$
        {
            return true;
        }
        return this.nameInfo.matches(path);
    }

    /**
     * An empty string counts as numeric. "last()-" therefore parses to 0 and acts as "last()".
     */
    private static boolean isNumeric(String numericToCheck) {
        for (int i = 0; i < numericToCheck.length(); i++) {
            if (!Character.isDigit(numericToCheck.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads base-10 digits that isNumeric has already checked; "12" gives 1*10+2 = 12.
     */
    private static int parseIndex(String indexString) {
        int ret = 0;
        for (int i = 0; i < indexString.length(); i++) {
            ret = ret * 10 + (indexString.charAt(i) - '0');
        }
        return ret;
    }

    /**
     * "pre:name" must match the attribute prefix too; a bare name matches any prefix. Name and
     * value are compared exactly and are case-sensitive.
     */
    public boolean hasAttribute(String fullName, String value) {
        String prefix = ""; //$NON-NLS-1$
        int sp = fullName.indexOf(':');

        if (sp >= 0) {
            prefix = fullName.substring(0, sp);
            fullName = fullName.substring(sp + 1);
        }

        for (int i = 0; i < this.attributes.size(); i++) {
            Attribute attr = (Attribute) this.attributes.elementAt(i);
            if (prefix.length() > 0) {
                if (!attr.getPrefix().equals(prefix)) {
                    continue;
                }
            }

            if (attr.getName().equals(fullName) && attr.getValue().equals(value))
                return true;
        }
        return false;
    }

    /**
     * The parent is set before the pending-removal check in insertAfter, so a child skipped there
     * still points to this node.
     */
    public void appendChild(ElementNode child) {
        child.parent = this;
        insertAfter(this.lastChild, child);
    }

    /**
     * When the list is empty or the anchor is null, the child goes to the head through addFirst.
     * Otherwise it is linked after the anchor, and lastChild moves only if the anchor was last.
     */
    private void insertAfter(ElementNode elementNode, ElementNode child) {
        if (this.pendingRemovals.indexOf(child) != -1) {
            return;
        }

        ++this.childCount;
        if (this.firstChild == null || this.lastChild == null || elementNode == null) {
            addFirst(child);
        } else {
            ElementNode previous = elementNode;
            ElementNode next = previous.nextSibling;

            previous.nextSibling = child;
            child.prevSibling = previous;
            child.nextSibling = next;

            if (next == null) {
                this.lastChild = child;
            }

            this.childCache = null;
        }
    }

    // puts the child at the head of the list
    private void addFirst(ElementNode child) {
        if (this.firstChild == null) {
            this.lastChild = this.firstChild = child;
            child.nextSibling = null;
            child.prevSibling = null;
        } else {
            ElementNode next = this.firstChild;
            child.nextSibling = next;
            next.prevSibling = child;
            this.firstChild = child;
        }

        this.childCache = null;
    }

    /**
     * Children of another parent are ignored. A child that names this node as parent but is not
     * yet linked is recorded in pendingRemovals instead of being unlinked.
     */
    public void removeChild(ElementNode child) {
        if (child.parent != this)
            return;

        if (!containsChild(child)) {
            this.pendingRemovals.add(child);
            return;
        }

        --this.childCount;

        ElementNode previous = child.prevSibling;
        ElementNode next = child.nextSibling;

        // A removed head moves firstChild to the next node, and a removed tail moves lastChild
        // back; an only child leaves both null.
        if (previous == null) {
            this.firstChild = next;
        } else {
            previous.nextSibling = next;
        }

        if (next == null) {
            this.lastChild = previous;
        } else {
            next.prevSibling = previous;
        }
        this.childCache = null;
    }

    /**
     * Zero-based: 0 gives firstChild, and a negative i gives firstChild as well. An index past the
     * end gives null.
     */
    public ElementNode getChildAt(int i) {
        ElementNode child = firstChild;
        while (i-- > 0) {
            if (child == null)
                break;
            child = child.nextSibling;
        }
        return child;
    }

    public String getText() {
        return this.text.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
