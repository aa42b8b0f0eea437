// Stand-in for the host platform's data reader: fills base data fields with the stored objects.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;

public class BusinessDataReader {

    /**
     * Ignores the type argument and resolves each reference from the in-memory tables, whereas the
     * platform reader loads referenced base data from the database.
     */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object data : dataEntities) {
            ((DynamicObject) data).walk(obj -> {
                for (IDataEntityProperty prop : obj.getDataEntityType().getProperties().values()) {
                    Object value = obj.get(prop.getName());
                    if (!(prop instanceof BasedataProp) || value == null) {
                        continue;
                    }
                    String entity = prop instanceof ItemClassProp
                            ? obj.getString(((ItemClassProp) prop).getTypePropName())
                            : ((BasedataProp) prop).getBaseEntityId();
                    Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                    obj.set(prop.getName(), entity == null ? null
                            : DB.table(entity).get(ObjectConverter.convert(id, Long.class, true)));
                }
            });
        }
    }
}
