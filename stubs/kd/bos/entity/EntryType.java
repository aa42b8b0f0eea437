// Stand-in for the host platform's entry type: registers itself with its main type.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name, EntityType parent) {
        super(name, parent);
        EntityType main = parent;
        while (!(main instanceof MainEntityType)) {
            main = main.getParent();
        }
        ((MainEntityType) main).getAllEntities().put(name, this);
    }
}
