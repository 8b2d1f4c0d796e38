// Stand-in for the host platform: a list of DynamicObjects of one type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collections;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;

    public DynamicObjectCollection() {
        this(new DynamicObjectType("collection", Collections.emptyList()));
    }

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
