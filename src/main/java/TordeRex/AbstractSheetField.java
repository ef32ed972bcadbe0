/*
 * Models one column of a sheet query: it holds the column's name, table info, alias, parent object
 * and a jqd value, and it answers value, comparison and metadata calls for that column. A field
 * either has a definition (k() true), in which case a(zpd) builds its value and metadata once, or
 * it has no definition and e(cqd) reads its value from a row by column index. The flags l, A, B,
 * C, D, E, F and m are read from the parent that z() returns, and each is false when there is no
 * parent. I() and a(int, fsd.c.a) copy a field into the object that the subclass's newInstance()
 * returns. a(int, tgb) replaces the metadata once a column position is known.
 */
package TordeRex;

import java.util.List;

public abstract class AbstractSheetField implements vpd {
    public static String CONSTANT_MARKER = "@Const@";
    private String fieldName;
    private vmb tableInfo;
    private String alias;
    private jqd fieldValue;
    /**
     * Each of the three indexes uses -1 for "not assigned". With columnIndex -1, e(cqd) returns
     * cnd.e, and with valueIndex -1, d(cqd) returns null.
     */
    private int columnIndex = -1;
    private int displayIndex = -1;
    private int valueIndex = -1;
    private spd parentObject;
    private blb fieldDefinition;
    private String displayName;
    private tgb fieldMetadata;
    private boolean pseudoColumn = false;
    /**
     * Stops a(zpd) from building the value and metadata more than once on the same instance. The
     * copy made by a(int, fsd.c.a) does not carry this flag, the metadata or the pseudo-column
     * flag over to the new object.
     */
    private boolean initialized = false;
    private blb sourceDefinition;
    private int pageIndex = -1;
    private fsd.c.a fieldType;

    protected AbstractSheetField(blb sourceDefinition, blb fieldDefn, String fieldName, vmb tableInfo, String displayName, String tableAlias, spd parent) {
        this.fieldDefinition = fieldDefn;
        this.sourceDefinition = sourceDefinition;
        this.fieldName = fieldName;
        this.tableInfo = tableInfo;
        this.displayName = displayName;
        // An explicit alias wins. Without one, the alias comes from tableInfo.d(), and it is null
        // when tableInfo is also null.
        this.alias = (tableAlias == null) ? ((tableInfo == null) ? null : tableInfo.d()) : tableAlias;
        this.parentObject = parent;
    }

    @Override
    public vpd I() throws Exception {
        // Copies this field and keeps its current page index and field type.
        return a(this.pageIndex, this.fieldType);
    }

    @Override
    public vpd a(int currentPageIndex, fsd.c.a fieldType) throws Exception {
        // Copies only the value, the three indexes and the source definition. The page index and
        // field type come from the arguments.
        AbstractSheetField current = newInstance();
        current.fieldValue = this.fieldValue;
        current.valueIndex = this.valueIndex;
        current.displayIndex = this.displayIndex;
        current.columnIndex = this.columnIndex;
        current.sourceDefinition = this.sourceDefinition;
        current.pageIndex = currentPageIndex;
        current.fieldType = fieldType;
        return current;
    }

    /**
     * Builds metadata from the table name, the display name from q(), the data type and the size.
     * All other constructor arguments are fixed.
     */
    private tgb createMetadata(String tableName, int dataType, int size) {
        return new uib(-1, "", "", "", "", tableName, q(), dataType, 0, size, 0, 0, false, false, false, true, true, false, false, null,
                null, null);
    }

    @Override
    public boolean d(Object sourceObject) {
        // Matches by reference identity, not equals(), so an equal but separate definition object
        // does not match.
        return sourceObject != null && (sourceDefinition == sourceObject);
    }

    @Override
    public boolean a(List<Object> sourceObjects) {
        // A null list gives false. Otherwise the loop returns true at the first element that
        // d(Object) accepts.
        if (sourceObjects == null) {
            return false;
        }
        for (Object sourceObject : sourceObjects) {
            if (d(sourceObject)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean o() {
        return gqc.a(fieldDefinition);
    }

    @Override
    public blb g() {
        return sourceDefinition;
    }

    @Override
    public void a(spd parentObject) {
        this.parentObject = parentObject;
    }

    protected void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public void b(vmb info) {
        this.tableInfo = info;
        // The alias changes only when the new info has a non-empty d(). Passing null clears
        // tableInfo but keeps the old alias.
        if (info != null && info.d() != null && info.d().length() > 0) {
            this.alias = info.d();
        }
    }

    @Override
    public String e() {
        return this.fieldName;
    }

    @Override
    public vmb d() {
        return this.tableInfo;
    }

    @Override
    public String q() {
        return this.displayName;
    }

    @Override
    public String n() {
        return this.alias;
    }

    @Override
    public boolean l() {
        // With no parent this flag is false. Otherwise the parent's own l() answers.
        if (z() == null) {
            return false;
        }
        return this.z().l();
    }

    @Override
    public boolean A() {
        if (z() == null) {
            return false;
        }
        return this.z().A();
    }

    @Override
    public boolean B() {
        if (z() == null) {
            return false;
        }
        return this.z().B();
    }

    @Override
    public boolean k() {
        return fieldDefinition != null;
    }

    @Override
    public boolean C() {
        if (z() == null) {
            return false;
        }
        return this.z().C();
    }

    @Override
    public boolean D() {
        if (z() == null) {
            return false;
        }
        return this.z().D();
    }

    @Override
    public boolean E() {
        if (z() == null) {
            return false;
        }
        return this.z().E();
    }

    @Override
    public boolean F() {
        if (z() == null) {
            return false;
        }
        return this.z().F();
    }

    @Override
    public void a(opd systemExtenderInterface) {

    }

    @Override
    public boolean m() {
        if (z() == null) {
            return false;
        }
        return z().m();
    }

    @Override
    public spd z() {
        return parentObject;
    }

    @Override
    public Object i() {
        return this.fieldValue.i();
    }

    @Override
    public void e(Object value) {
        // The call does nothing when no value has been built or read yet.
        if (this.fieldValue != null) {
            this.fieldValue.e(value);
        }
    }

    @Override
    public void a(zpd context) throws Exception {
        // Repeat calls return at once, so the value and metadata are built only on the first call.
        if (this.initialized) {
            return;
        }


        // Only definition-backed fields build a value here. Fields without a definition get theirs
        // from a row in e(cqd).
        if (k()) {
            boolean preserveRaw = context.k();
            // lets create value
            if (o()) {
                // Casts the definition to hnb whenever o() is true, and looks up its value through
                // the context by hnb.d().
                hjb value = context.a(((hnb) this.fieldDefinition).d());
                cnd val = new cnd(value.d(), value.e(),
                        value.b(), preserveRaw);
                this.fieldValue = val;
                // The metadata size is the length of the value's string form.
                String rev = this.fieldValue.toString();
                this.fieldMetadata = createMetadata(value.a(),
                        value.b(), rev.length());
            } else {
                gnb val = this.fieldDefinition.b();
                // rev goes to buildFieldValue as its tableName argument, and its length becomes
                // the metadata size.
                String rev = val.a("<null>");
                this.fieldValue = buildFieldValue(val, rev, preserveRaw);
                String tableName = q();
                // An empty or null display name makes rev the table name used for the metadata.
                if (tableName == null || tableName.length() == 0) {
                    tableName = rev;
                }
                this.fieldMetadata = createMetadata(tableName, val.a(),
                        rev.length());
            }
        }
        // The flag stays true once it is set. It also turns on when the metadata's
        // "IsPseudoColumn" attribute equals "true", ignoring case.
        pseudoColumn = pseudoColumn ||
                (this.fieldMetadata != null
                        && Util.equalsIgnoreCase(this.fieldMetadata.a("IsPseudoColumn"), "true"));

        initialized = true;
    }

    /**
     * Picks the value's form from val.c(). Only the DATETIME branch passes preserveRaw on, and the
     * other branches pass false. The BOOLEAN, DATETIME and NUMBER branches keep a null raw value
     * as null before converting it.
     */
    public static jqd buildFieldValue(gnb val,
                                              String tableName, boolean preserveRaw) throws Exception {
        inb fmt = val.c();
        int type = val.a();
        if (fmt == inb.BOOLEAN) {
            return new cnd(
                    val.e() == null ? null : val.a(false), tableName, type, false);
        } else if (fmt == inb.DATETIME) {
            Object date = val.e();
            // A date that is already a toe or cpe is wrapped as it is, with no conversion.
            if (date instanceof toe || date instanceof cpe) {
                return new cnd(date, tableName, type,
                        preserveRaw);
            } else {
                return new cnd(date == null ? null : val.a((toe) null), tableName, type,
                        preserveRaw);
            }
        } else if (fmt == inb.NUMBER) {
            return new cnd(val.e() == null ? null : val.a(0.0d), tableName, type,
                    false);
        } else if (fmt == inb.NULL) {
            // The NULL format returns the shared cnd.e instance rather than a new object.
            return cnd.e;
        } else if (fmt == inb.STRING) {
            return new cnd(val.a((String) null), tableName, type,
                    false);
        } else {
            return new cnd(val.e(), tableName, type, false);
        }
    }

    @Override
    public jqd e(cqd ndc) throws Exception {
        // A pseudo column with no column index yields cnd.e without touching the row.
        if (v() && this.columnIndex < 0) {
            return cnd.e;
        }
        // A field without a definition reads its value from the row at columnIndex on every call,
        // and it stores that value in fieldValue.
        if (!k()) {
            if (this.columnIndex < 0) {
                return cnd.e;
            }
            this.fieldValue = ndc.d(this.columnIndex);
        }
        return this.fieldValue;
    }

    @Override
    public jqd d(cqd ndc) throws Exception {
        // A negative index, a null row or an index past the row's size gives null.
        if (this.valueIndex >= 0 && ndc != null && ndc.size() > this.valueIndex) {
            return ndc.d(this.valueIndex);
        }
        return null;
    }

    @Override
    public int a(jqd otherFieldValue,
                                  zpd context) {
        // Null values sort together: two nulls give 0. Only this value null gives
        // Integer.MIN_VALUE + 1, and only the other null gives Integer.MAX_VALUE.
        if (this.fieldValue == null) {
            if (otherFieldValue == null) {
                return 0;
            }
            return -2147483647;
        }
        if (otherFieldValue == null) {
            return Integer.MAX_VALUE;
        }
        return this.fieldValue.a(otherFieldValue, context);
    }

    @Override
    public void c(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    @Override
    public int u() {
        return this.columnIndex;
    }

    @Override
    public void a(int iIndex) {
        this.valueIndex = iIndex;
    }

    @Override
    public int r() {
        return valueIndex;
    }

    @Override
    public void b(int iIndex) {
        // With a parent, the display index goes to the parent and this field's displayIndex stays
        // unchanged. s() still reads this field's own value.
        if (z() != null) {
            z().b(iIndex);
        } else {
            this.displayIndex = iIndex;
        }
    }

    @Override
    public int s() {
        return this.displayIndex;
    }

    @Override
    public boolean h() {
        // Without a value, h() is true, H() falls back to pmd.kb.n.a() and p() returns -99.
        return (this.fieldValue == null ? true : this.fieldValue.h());
    }

    @Override
    public int H() {
        return (this.fieldValue == null ? pmd.kb.n.a() : this.fieldValue.H());
    }

    @Override
    public int p() {
        return (this.fieldValue == null ? -99 : this.fieldValue.p());
    }

    @Override
    public void a(rpd sfTocData,
                                  rpd subReportTocData) {
    }

    @Override
    public List<rpd> j() {
        return null;
    }

    @Override
    public boolean a(spd compareTo, zpd context) throws Exception {
        if (compareTo instanceof vpd) {
            vpd sf = (vpd) compareTo;
            // a definition-backed object is only equivalent to another
            // definition-backed object
            if (o() || sf.o()) {
                // Two definition-backed fields are equivalent when their hnb.d() names match,
                // ignoring case. A field that is backed on only one side never matches.
                if (o() && sf.o()) {
                    hnb thisDefn = (hnb) this.f();
                    hnb compDefn = (hnb) sf.f();
                    return Util.equalsIgnoreCase(thisDefn.d(), compDefn.d());
                }
                return false;
            }
            // When one field has a definition and the other has none, they never match.
            if (k() ^ sf.k()) {
                return false;
            }
            if (k()) {
                // Both fields are built before their values are compared, and they match when the
                // comparison returns 0.
                a(context);
                ((vpd) sf).a(context);
                return a((jqd) sf, context) == 0;
            } else {
                // Fields without a definition must agree, ignoring case, on both the field name
                // and the table info's d().
                if (!Util.equalsIgnoreCase(e(), sf.e())
                        || !Util.equalsIgnoreCase(d().d(),
                        sf.d().d())) {
                    return false;
                }
            }
        } else {
            // An object that is not a vpd is matched by y(), which here is the field name.
            if (!Util.equalsIgnoreCase(y(), compareTo.y()))
                return false;
        }
        // When the earlier checks pass, nmd.a makes the final decision.
        return nmd.a(this, compareTo, context);
    }

    @Override
    public jqd x() {
        return null;
    }

    @Override
    public String y() {
        return this.e();
    }

    @Override
    public blb f() {
        return fieldDefinition;
    }

    @Override
    public spd[] t() {
        // A field expands to a one-element array containing only itself.
        return new spd[]{this};
    }

    @Override
    public tgb b(int columnIndex, int classIndex) {
        // Metadata must already exist, from a(zpd) or a(int, tgb). The error names the field, and
        // the prefix is tableInfo.d() when w() is true and c() otherwise. For example, field
        // "Amount" with w() true and d() "t" gives "t.Amount".
        if (this.fieldMetadata == null) {
            String key = this.tableInfo == null ? this.fieldName
                    : ((this.tableInfo.w() ? this.tableInfo.d()
                    : this.tableInfo.c()) + "." + this.fieldName);
            throw new RuntimeException("Object with name " + key
                    + " is not existing ");
        }
        return uib.a(columnIndex, this.fieldMetadata.e(),
                this.fieldMetadata.f(),
                this.fieldMetadata.g(),
                this.fieldMetadata.h(), this.fieldMetadata);
    }

    @Override
    public void a(int columnIndex, tgb metadata) {
        // A wildcard field "*" takes its field name and display name from metadata.h().
        if (Util.equalsIgnoreCase(this.e(), "*")) {
            this.fieldName = metadata
                    .h();
            this.displayName = metadata
                    .h();
        }
        this.columnIndex = columnIndex;
        String aliasName = n();
        // such fields take their names from the supplied metadata
        boolean namedByMetadata = this instanceof fsd.a
                || (!Util.isEmpty(aliasName) && aliasName
                .startsWith("mq1234567890"));
        if (namedByMetadata) {
            this.fieldName = metadata.g();
        }
        String metadataTableName = namedByMetadata
                ? metadata
                .e() : this.d().c();
        String aliasOrTableName = namedByMetadata ? metadata
                .f() : this.n();
        // Rebuilds the metadata at the new column with this field's current name y() and display
        // name q().
        this.fieldMetadata = uib.a(metadata
                        .a(),
                metadataTableName, aliasOrTableName, y(),
                q(), metadata);
    }

    @Override
    public boolean v() {
        return pseudoColumn;
    }

    @Override
    public void a(boolean isPseudoColumn) {
        this.pseudoColumn = isPseudoColumn;
    }

    @Override
    public boolean w() {
        return false;
    }

    @Override
    public int J() {
        return pageIndex;
    }

    protected void setPageIndex(int _index) {
        pageIndex = _index;
    }

    @Override
    public fsd.c.a K() {
        return fieldType;
    }

    /**
     * Subclasses return a fresh object of their own type, which a(int, fsd.c.a) then fills with
     * copied state.
     */
    abstract protected AbstractSheetField newInstance() throws Exception;
}
