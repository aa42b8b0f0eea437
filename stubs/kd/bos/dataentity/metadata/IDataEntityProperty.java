// Stand-in for the host platform's field metadata: name, owning entity and value type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    IDataEntityType getParent();

    Class<?> getPropertyType();
}
