/*
 * Checks that ODataMetadataBuilder turns items describing tables and an action into an EDMX
 * document whose shape depends on the version number. The entity helper builds one table item,
 * schema feeds two tables and one action through processItem, calls finish, parses the bytes
 * written to output and returns the Schema element, and values gathers one attribute from every
 * matching descendant. Version 4 expects navigation properties typed directly and no associations,
 * while version 2 expects named associations and a function import. A third test checks how a
 * failed write surfaces.
 */
package TordeRex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ODataMetadataBuilderTest {

    // columns as name, type, relationships; the first column is the key
    private static DataItem entity(String table, String... columns) {
        // Each column adds one value to each of six multi-valued keys, so the columns line up by
        // index: for example, entity("Orders", "Id", "int", "") gives a single column Id that is
        // the key.
        DataItem item = new DataItem();
        item.set("odata:table", table);
        // The loop steps by three, so a columns array whose length is not a multiple of three
        // throws ArrayIndexOutOfBoundsException at columns[i + 1] or columns[i + 2].
        for (int i = 0; i < columns.length; i += 3) {
            item.add("odata:cname", columns[i]);
            item.add("odata:cdatatype", columns[i + 1]);
            item.add("odata:relationships", columns[i + 2]);
            // i is 0 only for the first triple, so exactly one column per table is marked as the
            // key.
            item.add("odata:iskey", String.valueOf(i == 0));
            item.add("odata:isnullable", "true");
            item.add("odata:csize", "");
        }
        return item;
    }

    // Customers (key, date, many Orders, one Partner), Orders, and the action Archive(in Id, out Result); the Schema element
    private static Element schema(double version, String edm) throws Exception {
        ODataMetadataBuilder builder = new ODataMetadataBuilder();
        // The namespace shows up in the expected names, as in NS.Orders or NS_Customers_Orders_1.
        builder.namespace = "NS";
        builder.version = version;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        builder.output = out;
        // The same context goes to every processItem call and to finish.
        ExecutionContext context = new ExecutionContext(new DataItem());
        // In version 4 the Orders column becomes a Collection(NS.Orders) navigation property and
        // the Partner column a single NS.Customers one, as asserted below.
        builder.processItem(context, entity("Customers", "Id", "int", "", "Since", "date", "Orders:Orders:0", "Partner", "int", "Partner:Customers:1"));
        builder.processItem(context, entity("Orders", "Id", "int", ""));
        DataItem action = new DataItem();
        action.set("odata:type", "action");
        action.set("odata:action", "Archive");
        for (String[] p : new String[][] {{"Id", "true", "input"}, {"Result", "false", "output"}}) {
            action.add("odata:pname", p[0]);
            action.add("odata:prequired", p[1]);
            action.add("odata:pmode", p[2]);
        }
        builder.processItem(context, action);
        // finish comes after the last item, and the output is parsed only after it, because the
        // assertions need the whole document.
        builder.finish(context);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getLocalName returns null and getElementsByTagNameNS finds
        // nothing.
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
        assertEquals("Edmx", root.getLocalName());
        // Only the first Schema is returned; if there is none, item(0) is null and so is the
        // result.
        return (Element) root.getElementsByTagNameNS(edm, "Schema").item(0);
    }

    /**
     * getElementsByTagNameNS walks all descendants in document order, so the list follows the
     * document's order, and a missing attribute adds an empty string.
     */
    private static List<String> values(Element parent, String edm, String tag, String attribute) {
        List<String> values = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagNameNS(edm, tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            values.add(((Element) nodes.item(i)).getAttribute(attribute));
        }
        return values;
    }

    @Test
    void version4() throws Exception {
        String edm = "http://docs.oasis-open.org/odata/ns/edm";
        Element schema = schema(4.0, edm);
        assertEquals(List.of("Customers", "Orders"), values(schema, edm, "EntityType", "Name"));
        assertEquals(List.of("Id", "Id"), values(schema, edm, "PropertyRef", "Name"));
        // int maps to Edm.Int32 and date to Edm.Date; the order is Customers' Id, Since and
        // Partner, then Orders' Id.
        assertEquals(List.of("Edm.Int32", "Edm.Date", "Edm.Int32", "Edm.Int32", "Edm.String"), values(schema, edm, "Property", "Type"));
        assertEquals(List.of("Collection(NS.Orders)", "NS.Customers"), values(schema, edm, "NavigationProperty", "Type"));
        // Version 4 writes no Association elements at all.
        assertEquals(List.of(), values(schema, edm, "Association", "Name"));
        Element container = (Element) schema.getElementsByTagNameNS(edm, "EntityContainer").item(0);
        assertEquals(List.of("Customers", "Orders"), values(container, edm, "EntitySet", "Name"));
        assertEquals(List.of("NS.Archive"), values(container, edm, "ActionImport", "Action"));
        assertEquals(List.of("Archive"), values(schema, edm, "Action", "Name"));
        // Only the input parameter Id is listed as a Parameter; the output Result is not.
        assertEquals(List.of("Id"), values(schema, edm, "Parameter", "Name"));
    }

    @Test
    void version2() throws Exception {
        String edm = "http://schemas.microsoft.com/ado/2007/05/edm";
        Element schema = schema(2.0, edm);
        // every column with relationships gets its associations
        assertEquals(List.of("NS.NS_Customers_Orders_1", "NS.NS_Customers_Partner_1"), values(schema, edm, "NavigationProperty", "Relationship"));
        // Association names join the namespace, table, column and 1 with underscores, and the
        // references to them in the lines above add the "NS." prefix.
        assertEquals(List.of("NS_Customers_Orders_1", "NS_Customers_Partner_1"), values(schema, edm, "Association", "Name"));
        Element container = (Element) schema.getElementsByTagNameNS(edm, "EntityContainer").item(0);
        assertEquals(List.of("Customers", "Orders"), values(container, edm, "EntitySet", "Name"));
        assertEquals(List.of("NS.NS_Customers_Orders_1", "NS.NS_Customers_Partner_1"), values(container, edm, "AssociationSet", "Association"));
        // In version 2 the action appears in the container as a FunctionImport, not an
        // ActionImport.
        assertEquals(List.of("Archive"), values(container, edm, "FunctionImport", "Name"));
        // The single Parameter comes from Id, whose pmode is "input"; the output Result is not
        // listed.
        assertEquals(List.of("In"), values(container, edm, "Parameter", "Mode"));
    }

    @Test
    void writeFailureGoesThroughOnError() {
        ODataMetadataBuilder builder = new ODataMetadataBuilder();
        // Every write throws, so the first byte the builder writes fails.
        builder.output = new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        };
        // The current state is taken before the failure and compared by identity afterwards.
        ServiceContext.State before = ServiceContext.getInstance().current();
        DriverException ex = assertThrows(DriverException.class,
                () -> builder.processItem(new ExecutionContext(new DataItem()), entity("Orders", "Id", "int", "")));
        // The IOException's message is carried unchanged as the DriverException's message.
        assertEquals("disk full", ex.getMessage());
        // The error path leaves a different state object as current.
        assertNotSame(before, ServiceContext.getInstance().current());
    }
}
