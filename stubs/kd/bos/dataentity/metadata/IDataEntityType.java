// Stand-in for the host platform's entity type: name, parent and fields by name.
package kd.bos.dataentity.metadata;

import java.util.Map;

public interface IDataEntityType {

    String getName();

    IDataEntityType getParent();

    Map<String, IDataEntityProperty> getProperties();
}
