/*
 * Joins the select-item contract spd with the value contract jqd for a single field of a select
 * list, so one object can be both listed and read as a value. Beyond those two contracts it
 * exposes page copies, source definitions, table info, three separate indexes, table-of-contents
 * data and column metadata. Several methods declare Exception, so callers must handle checked
 * failures.
 */
package TordeRex;

import java.util.List;

/**
 * A field of a select list (AbstractSheetField). It is an item and, through its value, a value too.
 */
interface vpd extends spd, jqd {
    // copies for a page: I() keeps the page and type, a(page, type) sets them; J() and K() read them
    vpd I() throws Exception;

    vpd a(int pageIndex, fsd.c.a fieldType) throws Exception;

    int J();

    fsd.c.a K();

    // d(source) and a(sources): whether the field comes from that source definition; g() is it
    boolean d(Object sourceObject);

    boolean a(List<Object> sourceObjects);

    blb g();

    // k(): definition-backed; o(): its definition is a parameter; f(): the definition
    boolean k();

    boolean o();

    blb f();

    void a(spd parentObject);

    // the field's name, table, display name and table alias
    String e();

    void b(vmb tableInfo);

    vmb d();

    String q();

    String n();

    void a(opd systemExtender);

    // builds a definition-backed value once
    void a(zpd context) throws Exception;

    // e(row): the field's value for the row; d(row): the row's value at the value index
    jqd e(cqd row) throws Exception;

    jqd d(cqd row) throws Exception;

    // column index (c, u), value index (a, r), display index (s; set by spd.b)
    void c(int columnIndex);

    int u();

    void a(int valueIndex);

    int r();

    int s();

    void a(rpd tocData, rpd subReportTocData);

    List<rpd> j();

    // b(index, class): the field's metadata at an index; a(index, metadata): takes a column's metadata
    tgb b(int columnIndex, int classIndex);

    void a(int columnIndex, tgb metadata);

    // pseudo column flag
    boolean v();

    /**
     * v() and w() are separate boolean flags, and only v() has a setter here.
     */
    void a(boolean pseudoColumn);

    boolean w();
}
