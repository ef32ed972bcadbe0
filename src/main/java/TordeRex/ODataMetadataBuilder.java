/*
 * Builds an OData EDMX metadata document one item at a time, then closes it in finish. processItem
 * writes the versioned header on first use and routes each item to the action, singleton or entity
 * set builder. Entity types, complex types and 4.0 actions are appended to schemaBuffer at once;
 * container entries, associations and association sets wait in string fields until finish writes
 * them around the EntityContainer and adds the closing tags. The version field picks 4.0, 3.0 or
 * 2.0 style markup throughout, and finish must run once after the last item.
 */
package TordeRex;

import java.io.OutputStream;
import java.util.Vector;

/**
 * Builds the OData metadata document (EDMX) from entity sets, singletons and actions.
 */
	public class ODataMetadataBuilder  extends ODataRequestHandler
{
	/**
	 * Set at the start of ensureInitialized, so the header is attempted at most once even if it
	 * fails.
	 */
	private boolean				metadataInitialized	= false;
	/**
	 * Stream returned by getOutput; the caller assigns it directly.
	 */
	public OutputStream			output				= null;
	private DataItem			requestContext		= null;
	/**
	 * EntitySet, Singleton and function import elements, held until finish puts them inside
	 * EntityContainer.
	 */
	private String				containerXml		= "";
	/**
	 * Association elements gathered across all items, so the schema can place them after every
	 * entity type.
	 */
	private String				associationXml		= "";
	/**
	 * AssociationSet elements, appended as a side effect of buildAssociation.
	 */
	private String				associationSetXml	= "";

@Override
public void processItem(ExecutionContext context, DataItem item)
		throws DriverException
{
	// The header is written lazily on the first item, so it comes before any entity or action
	// markup.
	if (!this.metadataInitialized)
	{
		ensureInitialized(context);
	}
	String type = item.get("odata:type");
	if ((type != null) && (type.equals("action")))
	{
		addActionXml(context, item);
	}
	else if ((type != null) && (type.equals("singleton")) && (this.version > 3.0D))
	{
		// Singletons exist only above 3.0; at 3.0 or below a singleton item becomes an EntitySet,
		// as does an item with a missing or unknown type.
		addEntitySetXml(context, item, true);
	}
	else
	{
		addEntitySetXml(context, item, false);
	}
}

@Override
protected void onError(ExecutionContext context, DriverException err)
{
	// On any driver error the current context of the ServiceContext instance is reset.
	ServiceContext.getInstance().current().reset();
}

// Writes the document header matching the OData version
private void ensureInitialized(ExecutionContext context)
		throws DriverException
{
	this.metadataInitialized = true;
	try
	{
		// Only the first context's input is kept.
		if (this.requestContext == null)
		{
			this.requestContext = context.getInput();
		}
		// The Content-Type header is set only when an _httpheaders variable exists.
		if (context.getVariable("_httpheaders") != null)
		{
			context.getVariable("_httpheaders").set("Content-Type", "application/xml;charset=utf-8");
		}
		// A null or empty namespace falls back to a fixed default, since every type and
		// association name is prefixed with it.
		if ((this.namespace == null) || (this.namespace.length() <= 0))
		{
			this.namespace = "RSSBusDB";
		}
		// Versions of 4.0 and above get the 4.0 header, exactly 3.0 gets the 3.0 header, and any
		// other value, such as 2.0 or 3.5, gets the DataServiceVersion 2.0 header.
		if (this.version >= 4.0D)
		{
			this.schemaBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\">\r\n  <edmx:DataServices>\r\n    <Schema Namespace=\"" + this.namespace + "\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">\r\n");
		}
		else if (this.version == 3.0D)
		{
			this.schemaBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">\r\n  <edmx:DataServices m:DataServiceVersion=\"3.0\" m:MaxDataServiceVersion=\"3.0\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\r\n    <Schema Namespace=\"" + this.namespace + "\" xmlns=\"http://schemas.microsoft.com/ado/2009/11/edm\">\r\n");
		}
		else
		{
			this.schemaBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">\r\n    <edmx:DataServices xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" m:DataServiceVersion=\"2.0\">\r\n        <Schema Namespace=\"" + this.namespace + "\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" xmlns=\"http://schemas.microsoft.com/ado/2007/05/edm\">\r\n");
		}
	}
	catch (DriverException ex)
	{
		// Errors are handed to handleError rather than thrown, and the initialized flag stays set.
		handleError(context, ex);
	}
}

/**
 * Returns one Property element, e.g. ("Id", "INT", "", "True", "true") gives Type="Edm.Int32"
 * Nullable="false" because the key flag overrides nullability.
 */
private String propertyXml(String cname, String cdatatype, String csize, String iskey, String isnullable)
{
	String maxLength = csize;
	// An empty size becomes MaxLength="Max"; MaxLength is only written for binary and string
	// types.
	if (Util.isEmpty(maxLength))
	{
		maxLength = "Max";
	}
	String nullable = isnullable.toLowerCase();
	// Key columns are never nullable, whatever isnullable says.
	if (iskey.toLowerCase().equals("true"))
	{
		nullable = "false";
	}
	String xml = "	<Property Name=\"" + cname + "\" Type=\"";
	String datatype = cdatatype.toLowerCase().trim();
	// Tests run in order on the lower-cased, trimmed type and the first match wins. At 4.0 or
	// above exactly "date" gives Edm.Date while "datetime2" gives Edm.DateTimeOffset; below 4.0
	// both give Edm.DateTime.
	if ((this.version >= 4.0D) && (datatype.equals("date")))
	{
		xml = xml + "Edm.Date" + "\" Nullable=\"" + nullable + "\"";
	}
	else if ((datatype.startsWith("date")) || (datatype.startsWith("datetime")))
	{
		xml = xml + "Edm.DateTime";
		if (this.version >= 4.0D)
		{
			xml = xml + "Offset";
		}
		xml = xml + "\" Nullable=\"" + nullable + "\"";
	}
	else if (datatype.equals("time"))
	{
		xml = xml + "Edm.Time";
		if (this.version >= 4.0D)
		{
			xml = xml + "OfDay";
		}
		xml = xml + "\" Nullable=\"" + nullable + "\"";
	}
	else if ((datatype.startsWith("int64")) || (datatype.startsWith("long")))
	{
		xml = xml + "Edm.Int64" + "\" Nullable=\"" + nullable + "\"";
	}
	else if ((datatype.startsWith("int")) || (datatype.startsWith("integer")))
	{
		xml = xml + "Edm.Int32" + "\" Nullable=\"" + nullable + "\"";
	}
	else if (datatype.startsWith("double"))
	{
		xml = xml + "Edm.Double" + "\" Nullable=\"" + nullable + "\"";
	}
	else if ((datatype.startsWith("bool")) || (datatype.startsWith("boolean")))
	{
		xml = xml + "Edm.Boolean" + "\" Nullable=\"" + nullable + "\"";
	}
	else if (datatype.startsWith("decimal"))
	{
		xml = xml + "Edm.Decimal" + "\" Nullable=\"" + nullable + "\"";
	}
	else if (datatype.endsWith("binary"))
	{
		xml = xml + "Edm.Binary" + "\" Nullable=\"" + nullable + "\" MaxLength=\"" + maxLength + "\" ";
		if (this.version < 4.0D)
		{
			xml = xml + "FixedLength=\"false\" ";
		}
	}
	else if (datatype.endsWith("guid"))
	{
		xml = xml + "Edm.Guid" + "\" Nullable=\"" + nullable + "\"";
	}
	else
	{
		xml = xml + "Edm.String" + "\" Nullable=\"" + nullable + "\" MaxLength=\"" + maxLength + "\" ";
		if (this.version < 4.0D)
		{
			xml = xml + "FixedLength=\"false\" ";
		}
	}
	return xml + "/>\r\n";
}

private void addEntitySetXml(ExecutionContext context, DataItem item, boolean isSingleton)
		throws DriverException
{
	String keyrefs = "";
	String navprops = "";
	// Column attributes come as parallel lists: the value at index ii of iskey, isnullable,
	// cdatatype, csize and relationships belongs to the column name at index ii of odata:cname.
	Vector props = item.getValues("odata:cname");
	String tablename = item.get("odata:table");
	// An item with no columns writes nothing, not even its container entry.
	if (props.isEmpty())
	{
		return;
	}
	String navprop_header = "";
	Vector entityRelations = null;
	// The container entry is queued first; a singleton uses Singleton with Type, otherwise
	// EntitySet with EntityType.
	this.containerXml += indent2 + "<" + (isSingleton ? "Singleton" : "EntitySet") + " Name=\"" + tablename + "\" " + (isSingleton ? "Type" : "EntityType") + "=\"" + this.namespace + "." + tablename + "\" />\r\n";
	for (int ii = 0; ii < props.size(); ii++)
	{
		String cname = Util.toIdentifier((String) props.get(ii));
		String iskey = item.getValues("odata:iskey").elementAt(ii);
		String isnullable = item.getValues("odata:isnullable").elementAt(ii);
		String cdatatype = item.getValues("odata:cdatatype").elementAt(ii);
		String csize = item.getValues("odata:csize").elementAt(ii);
		String relationships = item.getValues("odata:relationships").elementAt(ii);

		if (iskey.toLowerCase().equals("true"))
		{
			// Each key column adds a PropertyRef, so a composite key lists its columns in column
			// order.
			keyrefs = keyrefs + indent3 + "<PropertyRef Name=\"" + cname + "\" />\r\n";
		}
		// Property elements for every column, key or not, accumulate here.
		navprop_header = navprop_header + propertyXml(cname, cdatatype, csize, iskey, isnullable);

		if (!Util.isEmpty(relationships))
		{
			// Reassigned per column, so each column's relations get their associations here.
			entityRelations = EntityRelation.parse(relationships);
			if (entityRelations != null){
				for (int j = 0; j < entityRelations.size(); j++)
				{
					// Navigation properties are added for every version; the relation's position j
					// in this column's list becomes the numeric suffix shared by the navigation
					// property and its association.
					navprops = navprops + buildNavigationProperty((EntityRelation) entityRelations.get(j),
							tablename, j);
					// Associations are only part of the schema before OData 4.0
					if (this.version < 4.0D)
					{
						this.associationXml += buildAssociation((EntityRelation) entityRelations.get(j), tablename, j);
					}
				}
			}
		}
	}
	// Element order inside EntityType: Key, then all Property elements, then NavigationProperty
	// elements.
	String xml = indent1 + "<EntityType Name=\"" + tablename + "\">\r\n";
	xml = xml + indent2 + "<Key>\r\n";
	xml = xml + keyrefs;
	xml = xml + indent2 + "</Key>\r\n";
	
	xml = xml + navprop_header;
	xml = xml + navprops;
	xml = xml + indent1 + "</EntityType>\r\n";
	this.schemaBuffer.append(xml);
	// Each entity type is flushed as soon as it is complete.
	flush(context);
}

/**
 * Returns the Association element and, as a side effect, appends the matching AssociationSet to
 * associationSetXml.
 */
private String buildAssociation(EntityRelation entityRelation, String tablename, int relationId)
{
	String association = "";
	// e.g. namespace "Shop", table "Orders", relation "Customer", index 0 gives
	// "Shop_Orders_Customer_1"; buildNavigationProperty builds the same name for its Relationship
	// attribute, so both must change together.
	String association_name = this.namespace + "_" + tablename + "_" + entityRelation.name + "_" + (relationId + 1);
	String multiplicity_a = "0..1";
	String multiplicity_b = "*";
	// Cardinality 0 swaps the ends: the target end becomes "*" and this table's end "0..1"; any
	// other cardinality gives the target "0..1" and the table "*".
	if ((entityRelation != null) && (entityRelation.cardinality == 0))
	{
		multiplicity_a = "*";
		multiplicity_b = "0..1";
	}
	association = association + "<Association Name=\"" + association_name + "\">";
	association = association + "<End Type=\"" + this.namespace + "." + entityRelation.target + "\" Role=\"" + entityRelation.target + "_" + tablename + "\" Multiplicity=\"" + multiplicity_a + "\" />";
	association = association + "<End Type=\"" + this.namespace + "." + tablename + "\" Role=\"" + tablename + "_" + entityRelation.target + "\" Multiplicity=\"" + multiplicity_b + "\" />";
	association = association + "</Association>";
	// The set name puts the target before the index, e.g. "Orders_Customer_Customers_1", unlike
	// the association name.
	String setname = tablename + "_" + entityRelation.name + "_" + entityRelation.target + "_" + (relationId + 1);
	this.associationSetXml += indent2 + "<AssociationSet Name=\"" + setname + "\" Association=\"" + this.namespace + "." + association_name + "\">\r\n";
	this.associationSetXml += indent3 + "<End Role=\"" + entityRelation.target + "_" + tablename + "\" EntitySet=\"" + entityRelation.target + "\" />\r\n";
	this.associationSetXml += indent3 + "<End Role=\"" + tablename + "_" + entityRelation.target + "\" EntitySet=\"" + tablename + "\" />\r\n";
	this.associationSetXml += indent2 + "</AssociationSet>\r\n";
	return association;
}

private String buildNavigationProperty(EntityRelation entityRelation, String tablename, int relationId)
{
	String navigationProperty = "";
	navigationProperty = navigationProperty + "<NavigationProperty Name=\"" + entityRelation.name + "\" ";
	// At 4.0 the type is written directly, wrapped in Collection(...) for cardinality 0, matching
	// the "*" end that buildAssociation gives the target below 4.0.
	if (this.version >= 4.0D)
	{
		String type = this.namespace + "." + entityRelation.target;
		if (entityRelation.cardinality == 0)
		{
			type = "Collection(" + type + ")";
		}
		navigationProperty = navigationProperty + "Type=\"" + type + "\"/>";
	}
	else
	{
		// Below 4.0 the property points to its association by name, and ToRole and FromRole reuse
		// the role names target_table and table_target from buildAssociation.
		String association_name = this.namespace + "_" + tablename + "_" + entityRelation.name + "_" + (relationId + 1);

		navigationProperty = navigationProperty + "Relationship=\"" + this.namespace + "." + association_name + "\" ";

		navigationProperty = navigationProperty + "ToRole=\"" + entityRelation.target + "_" + tablename + "\" ";

		navigationProperty = navigationProperty + "FromRole=\"" + tablename + "_" + entityRelation.target + "\"/>";
	}
	return navigationProperty;
}

private void addActionXml(ExecutionContext context, DataItem item)
		throws DriverException
{
	// pname, prequired and pmode are parallel lists read at the same index.
	Vector params = item.getValues("odata:pname");
	String actionName = item.get("odata:action");
	// With no parameters at all, the action is left out entirely.
	if (params.isEmpty())
	{
		return;
	}
	Vector outputparams = new Vector();
	StringBuilder parameters = new StringBuilder();
	for (int i = 0; i < params.size(); i++)
	{
		String pname = (String) params.get(i);
		String prequired = item.getValues("odata:prequired").elementAt(i);
		String pmode = item.getValues("odata:pmode").elementAt(i);
		// Input parameters become Edm.String Parameter elements, output parameters only become
		// ComplexType properties, and any other mode is ignored; the mode compare ignores case.
		if (pmode.equalsIgnoreCase("input"))
		{
			parameters.append(indent3 + "<Parameter Name=\"" + pname + "\" Type=\"Edm.String\" ");
			if (this.version < 4.0D)
			{
				parameters.append("Mode=\"In\" ");
			}
			// Nullable="false" is written only when prequired is true in any letter case.
			if ((prequired != null) && (prequired.equalsIgnoreCase("true")))
			{
				parameters.append("Nullable=\"false\" ");
			}
			parameters.append("/>\r\n");
		}
		else if (pmode.equalsIgnoreCase("output"))
		{
			outputparams.add(pname);
		}
	}
	// Outputs form a complex type named after the action plus "Output", e.g. "GetOrdersOutput",
	// written to the schema at once.
	if (outputparams.size() > 0)
	{
		StringBuilder returnParameters = new StringBuilder(indent2 + "<ComplexType Name=\"" + actionName + "Output\">\r\n");
		for (int i = 0; i < outputparams.size(); i++)
		{
			returnParameters.append(indent3 + "<Property Name=\"" + (String) outputparams.get(i) + "\" Type=\"Edm.String\"/>\r\n");
		}
		returnParameters.append(indent2 + "</ComplexType>\r\n");
		this.schemaBuffer.append(returnParameters.toString());
	}
	// Below 4.0 the parameters are nested in the container's import element, with the return type
	// on that element.
	if (this.version < 4.0D)
	{
		this.containerXml = (this.containerXml + indent2 + "<" + functionImportTag() + " Name=\"" + actionName + "\" ");
		if (outputparams.size() > 0)
		{
			this.containerXml = (this.containerXml + "ReturnType=\"Collection(" + this.namespace + "." + actionName + "Output)\"");
		}
		this.containerXml += ">\r\n";
		this.containerXml += indent3 + parameters.toString();
		this.containerXml += indent2 + "</" + functionImportTag() + ">\r\n";
	}
	else
	{
		// At 4.0 the import only references the action, and the Action element with parameters and
		// return type goes into the schema.
		this.containerXml = (this.containerXml + indent2 + "<" + functionImportTag() + " Name=\"" + actionName + "\" Action=\"" + this.namespace + "." + actionName + "\" />\r\n");
		StringBuilder action = new StringBuilder();
		action.append(indent2 + "<Action Name=\"" + actionName + "\" IsBound=\"false\">\r\n");
		action.append(parameters.toString());
		if (outputparams.size() > 0)
		{
			action.append(indent3 + "<ReturnType Type=\"Collection(" + this.namespace + "." + actionName + "Output)\" />\r\n");
		}
		action.append(indent2 + "</Action>\r\n");

		this.schemaBuffer.append(action.toString());
	}
}

@Override
protected OutputStream getOutput()
{
	return this.output;
}

/**
 * Ends the document after the last item. The associations (only written below 4.0) go in the
 * Schema, their sets in the EntityContainer after the entity sets and imports.
 */
public void finish(ExecutionContext context)
		throws DriverException
{
	// Writing the header here means a run with no items still yields a complete, empty document.
	if (!this.metadataInitialized)
	{
		ensureInitialized(context);
	}
	// m:IsDefaultEntityContainer is only emitted below 4.0, and the container is named after the
	// namespace passed through Util.toIdentifier.
	this.schemaBuffer.append(this.associationXml + indent1 + "<EntityContainer Name=\"" + Util.toIdentifier(this.namespace) + "\"" + (this.version < 4.0D ? " m:IsDefaultEntityContainer=\"true\"" : "") + ">\r\n");
	this.schemaBuffer.append(this.containerXml + this.associationSetXml + indent1 + "</EntityContainer>\r\n    </Schema>\r\n  </edmx:DataServices>\r\n</edmx:Edmx>\r\n");
	flush(context);
}
}
