/*
 * Builds the catalog result sets by running SELECTs on the system tables through QueryRunner and
 * reshaping their rows into the JDBC column layouts. tables filters sys_tables and serves both
 * getTables and getColumns. getColumns queries sys_tablecolumns once per matching table, and
 * getPrimaryKeys queries sys_indexes directly. row copies a table's catalog, schema and name into
 * each result row, and result turns a space-separated layout string into typed ColumnInfo columns
 * and hands the rows to a new statement of the connection.
 */
package TordeRex;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The catalog queries of DatabaseMetaData, read from the system tables: getTables from sys_tables,
 * getColumns from sys_tablecolumns (COLUMN_SIZE by ColumnSizeMetadata), getPrimaryKeys from
 * sys_indexes. Patterns take % and _; null matches all.
 */
class JdbcMetadata {
    // a name ending in # is an INTEGER column, the others VARCHAR
    private static final String TABLES = "TABLE_CAT TABLE_SCHEM TABLE_NAME TABLE_TYPE REMARKS TYPE_CAT TYPE_SCHEM TYPE_NAME SELF_REFERENCING_COL_NAME REF_GENERATION";
    /**
     * result reads the # suffixes of these layouts, so TABLES, which has none, is all VARCHAR.
     */
    private static final String COLUMNS = "TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME DATA_TYPE# TYPE_NAME COLUMN_SIZE# BUFFER_LENGTH# DECIMAL_DIGITS#"
            + " NUM_PREC_RADIX# NULLABLE# REMARKS COLUMN_DEF SQL_DATA_TYPE# SQL_DATETIME_SUB# CHAR_OCTET_LENGTH# ORDINAL_POSITION# IS_NULLABLE"
            + " SCOPE_CATALOG SCOPE_SCHEMA SCOPE_TABLE SOURCE_DATA_TYPE# IS_AUTOINCREMENT IS_GENERATEDCOLUMN";
    private static final String KEYS = "TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME KEY_SEQ# PK_NAME";
    // the size of text whose size is not known
    private static final int TEXT_SIZE = 2000;
    /**
     * Column names of the MetadataRow built in getColumns, whose values are given in this same
     * order.
     */
    private static final String[] SIZE_COLUMNS = {"DataType", "DisplaySize", "NumericPrecision"};

    static ResultSet getTables(JdbcConnection connection, String catalog, String schemaPattern, String tablePattern, String[] types) throws SQLException {
        ArrayList<DataItem> rows = new ArrayList<>();
        for (DataItem table : tables(connection, catalog, schemaPattern, tablePattern)) {
            // Type names match regardless of case; when a types filter is given, a table whose
            // Type is null never matches.
            if (types == null || Arrays.stream(types).anyMatch(type -> type.equalsIgnoreCase(table.get("Type")))) {
                rows.add(row(table, "TABLE_TYPE", table.get("Type")));
            }
        }
        return result(connection, TABLES, rows);
    }

    static ResultSet getColumns(JdbcConnection connection, String catalog, String schemaPattern, String tablePattern, String columnPattern) throws SQLException {
        ArrayList<DataItem> rows = new ArrayList<>();
        for (DataItem table : tables(connection, catalog, schemaPattern, tablePattern)) {
            // One query per matching table, taking its columns in the order sys_tablecolumns
            // returns them.
            DataItem[] columns = select(connection, "sys_tablecolumns", table.get("TableName"));
            // i counts every column of the table before the name filter, so ORDINAL_POSITION keeps
            // each column's place: a pattern that matches only the third column still reports 3.
            for (int i = 0; i < columns.length; i++) {
                DataItem column = columns[i];
                if (!Util.like(column.get("ColumnName"), columnPattern)) {
                    continue;
                }
                // SystemDataType must name a JDBCType constant, such as VARCHAR; any other name
                // makes valueOf throw IllegalArgumentException out of getColumns.
                int type = JDBCType.valueOf(column.get("SystemDataType")).getVendorTypeNumber();
                // For numbers, the display size below adds a sign and a decimal point: size 10
                // with 2 decimal digits gives 10 + 1 + 1 = 12, and with none gives 11. A radix of
                // 0 marks a non-number, which is shown at its plain size.
                int[] size = TypeSizes.of(TEXT_SIZE, type, null, null, null, false); // size, decimal digits, radix (0: not a number)
                // a number is shown with a sign and a decimal point
                String display = String.valueOf(size[2] == 0 ? size[0] : size[0] + 1 + (size[1] > 0 ? 1 : 0));
                Object columnSize;
                try {
                    // The supplier offers TEXT_SIZE; any failure is rethrown as a SQLException
                    // carrying its message.
                    columnSize = new ColumnSizeMetadata().getValue(() -> TEXT_SIZE, new MetadataRow(SIZE_COLUMNS, new Object[] {type, display, String.valueOf(size[0])}));
                } catch (Exception e) {
                    throw new SQLException(e.getMessage(), e);
                }
                // true is passed as the fallback for IsNullable, and NULLABLE and IS_NULLABLE
                // below both come from this one value, so they always agree.
                boolean nullable = Util.toBoolean(column.get("IsNullable"), true);
                // DECIMAL_DIGITS and NUM_PREC_RADIX stay null for non-numbers, and
                // IS_GENERATEDCOLUMN is empty, the JDBC answer for unknown.
                rows.add(row(table, "COLUMN_NAME", column.get("ColumnName"), "DATA_TYPE", String.valueOf(type), "TYPE_NAME", column.get("SystemDataType"),
                        "COLUMN_SIZE", columnSize == null ? null : columnSize.toString(), "DECIMAL_DIGITS", size[2] == 0 ? null : String.valueOf(size[1]),
                        "NUM_PREC_RADIX", size[2] == 0 ? null : String.valueOf(size[2]), "NULLABLE", nullable ? "1" : "0", "REMARKS", column.get("Description"),
                        "ORDINAL_POSITION", String.valueOf(i + 1), "IS_NULLABLE", nullable ? "YES" : "NO",
                        "IS_AUTOINCREMENT", Util.toBoolean(column.get("IsDBGenerated"), false) ? "YES" : "NO", "IS_GENERATEDCOLUMN", ""));
            }
        }
        return result(connection, COLUMNS, rows);
    }

    /** The key columns of the table, by name (null: of every table). */
    static ResultSet getPrimaryKeys(JdbcConnection connection, String catalog, String schema, String table) throws SQLException {
        ArrayList<DataItem> rows = new ArrayList<>();
        // A null table leaves out the WHERE clause, so the keys of every table come back.
        for (DataItem key : select(connection, "sys_indexes", table)) {
            // Catalog and schema are compared exactly, not as patterns the way getTables compares
            // the schema.
            if (Util.toBoolean(key.get("IsPrimary"), false) && (catalog == null || catalog.equals(key.get("CatalogName")))
                    && (schema == null || schema.equals(key.get("SchemaName")))) {
                // KEY_SEQ counts the key columns of this table already added, plus one: a table's
                // second key column, in the order sys_indexes returns them, gets 2.
                long sequence = rows.stream().filter(row -> row.get("TABLE_NAME").equals(key.get("TableName"))).count() + 1;
                // row copies the index row's own CatalogName, SchemaName and TableName into the
                // result.
                rows.add(row(key, "COLUMN_NAME", key.get("ColumnName"), "KEY_SEQ", String.valueOf(sequence), "PK_NAME", key.get("IndexName")));
            }
        }
        return result(connection, KEYS, rows);
    }

    /** The sys_tables rows of the tables matching the catalog and patterns. */
    private static ArrayList<DataItem> tables(JdbcConnection connection, String catalog, String schemaPattern, String tablePattern) throws SQLException {
        ArrayList<DataItem> tables = new ArrayList<>();
        for (DataItem table : select(connection, "sys_tables", null)) {
            // The catalog must match exactly, while schema and table names are checked by
            // Util.like against their patterns.
            if ((catalog == null || catalog.equals(table.get("CatalogName"))) && Util.like(table.get("SchemaName"), schemaPattern)
                    && Util.like(table.get("TableName"), tablePattern)) {
                tables.add(table);
            }
        }
        return tables;
    }

    /** The rows of a system table, those of one table when a name is given. */
    private static DataItem[] select(JdbcConnection connection, String systemTable, String name) throws SQLException {
        try {
            // The name is always bound as @name, though only the WHERE form uses it; a
            // DriverException's code becomes the SQLState.
            return QueryRunner.execute("SELECT * FROM " + systemTable + (name == null ? "" : " WHERE TableName = @name"), connection, Collections.singletonMap("name", name));
        } catch (DriverException e) {
            throw new SQLException(e.getMessage(), e.getCode(), e);
        }
    }

    /** A result row of a table's system-table row: its catalog, schema and name, then the pairs given. */
    private static DataItem row(DataItem table, String... pairs) {
        DataItem row = new DataItem();
        row.set("TABLE_CAT", table.get("CatalogName"));
        row.set("TABLE_SCHEM", table.get("SchemaName"));
        row.set("TABLE_NAME", table.get("TableName"));
        // pairs alternate name and value; a later pair with the same name overwrites an earlier
        // one, including the three table columns set above.
        for (int i = 0; i < pairs.length; i += 2) {
            row.set(pairs[i], pairs[i + 1]);
        }
        return row;
    }

    private static ResultSet result(JdbcConnection connection, String names, ArrayList<DataItem> rows) throws SQLException {
        // A trailing # marks an INTEGER column and is cut from the name, so "KEY_SEQ#" becomes the
        // INTEGER column KEY_SEQ.
        ColumnInfo[] columns = Arrays.stream(names.split(" "))
                .map(name -> name.endsWith("#") ? new ColumnInfo(name.substring(0, name.length() - 1), Types.INTEGER) : new ColumnInfo(name, Types.VARCHAR))
                .toArray(ColumnInfo[]::new);
        // The rows become a result set through a new statement of the connection, made with the
        // scroll-insensitive, read-only defaults of createStatement.
        return ((JdbcStatement) connection.createStatement()).toResultSet(columns, rows.toArray(new DataItem[0]));
    }
}
