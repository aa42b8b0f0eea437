// Stand-in for the host platform's multi-class base data field: its entity is the value of a type field.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
