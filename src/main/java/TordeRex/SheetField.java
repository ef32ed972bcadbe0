/*
 * The copy is built by passing this field's accessor results back into the constructor in
 * parameter order, followed by one setter call on the copy. A new constructor argument therefore
 * also needs a matching change in newInstance.
 */
package TordeRex;

/**
 * The field the engine makes for each select item; a copy keeps its definition, names, table,
 * parent and pseudo-column flag.
 */
public class SheetField extends AbstractSheetField {

    SheetField(blb sourceDefinition, blb fieldDefn, String fieldName, vmb tableInfo, String displayName,
            String tableAlias, spd parent) {
        super(sourceDefinition, fieldDefn, fieldName, tableInfo, displayName, tableAlias, parent);
    }

    @Override
    protected AbstractSheetField newInstance() {
        SheetField copy = new SheetField(g(), f(), e(), d(), q(), n(), z());
        copy.a(v());
        return copy;
    }
}
