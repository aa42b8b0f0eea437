// Stand-in for the host platform's row model: finds a field of a bill type by key.
package kd.bos.entity.formula;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class RowDataModel {

    // The first segment of the key that names a field of any entity of the type.
    public static IDataEntityProperty findProperty(MainEntityType type, String key) {
        for (String segment : key.split("\\.")) {
            for (EntityType entity : type.getAllEntities().values()) {
                IDataEntityProperty prop = entity.getProperties().get(segment);
                if (prop != null) {
                    return prop;
                }
            }
        }
        return null;
    }
}
