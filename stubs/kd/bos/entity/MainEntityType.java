// Stand-in for the host platform's bill or base data type: itself and its entries by name.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {

    private final String mainOrg;
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name, String mainOrg) {
        super(name, null);
        this.mainOrg = mainOrg;
        allEntities.put(name, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    public String getMainOrg() {
        return mainOrg;
    }
}
