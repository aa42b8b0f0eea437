// Stand-in for the host platform's entity type: a name, a parent and its fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.FieldProp;

public class EntityType implements IDataEntityType {

    private final String name;
    private final EntityType parent;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public EntityType(String name, EntityType parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public EntityType getParent() {
        return parent;
    }

    @Override
    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }

    public EntityType addProperties(FieldProp... props) {
        for (FieldProp prop : props) {
            prop.setParent(this);
            properties.put(prop.getName(), prop);
        }
        return this;
    }
}
