/*
 * Builds a grouping hierarchy by chaining next calls, then converts it into a GNode tree with
 * toNode. The groupby and name of the GroupData that toNode is called on are not copied. Its
 * children become the children of a new synthetic root, and each level is copied recursively.
 */
package kd.ssc.task.mobile.template.data;

import java.util.LinkedHashSet;
import java.util.Set;

public class GroupData {

    private String groupby;

    private String groupName;

    /**
     * GroupData does not override equals, so this set only rejects adding the very same instance
     * twice.
     */
    private final Set<GroupData> nexts = new LinkedHashSet<>();

    public GroupData() {
    }

    public GroupData(String groupby, String groupName) {
        this.groupby = groupby;
        this.groupName = groupName;
    }

    public GroupData next(GroupData next){
        nexts.add(next);
        return this;
    }

    public GNode toNode(){
        GNode root = new GNode();
        toNode(root, nexts);
        return root;
    }

    private void toNode(GNode parent, Set<GroupData> nexts){
        for (GroupData next : nexts) {
            GNode node = new GNode(next.groupby, next.groupName, parent);
            if(!next.nexts.isEmpty()){
                toNode(node, next.nexts);
            }
            // Each child is inserted only after its whole subtree has been built. If two children
            // share a groupby, the later node replaces the earlier one but keeps the earlier one's
            // position in the order.
            parent.getNexts().put(node.getGroupby(), node);
        }
    }

}
