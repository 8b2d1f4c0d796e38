/*
 * A node in a tree of grouping fields, identified by its groupby key, with its children kept in
 * insertion order. The parameterless constructor builds a root that is its own parent. The node
 * methods then answer two questions for a list of chosen keys: which node they resolve to, and
 * which sibling or child nodes remain selectable. Because equality uses only groupby, a throwaway
 * new GNode(key) can remove the matching node from a list.
 */
package kd.ssc.task.mobile.template.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class GNode{

    private final String groupby;

    private final String groupName;

    private final GNode parent;

    /**
     * Children are keyed by their groupby, so two children with the same key cannot coexist.
     * LinkedHashMap keeps them in the order they were added.
     */
    private final Map<String, GNode> nexts = new LinkedHashMap<>();

    public GNode() {
        this.groupby = "root";
        this.groupName = "root";
        // Because the root is its own parent, brothers() on the root returns all of its children.
        // The root itself is not among them, so the remove finds nothing to take out.
        this.parent = this;
    }

    public GNode(String groupby) {
        // The parent is null here, so brothers, brothernode and both selectors would throw
        // NullPointerException on such a node. In this code, nodes built this way serve only as
        // equality probes for List.remove.
        this(groupby, null, null);
    }

    public GNode(String groupby, String groupbyName, GNode parent) {
        this.groupby = groupby;
        this.groupName = groupbyName;
        this.parent = parent;
    }

    public String getGroupby() {
        return groupby;
    }

    public String getGroupName() {
        return groupName;
    }

    public Map<String, GNode> getNexts() {
        return nexts;
    }

    public Collection<GNode> nexts(){
        return this.nexts.values();
    }

    public List<GNode> brothers(){
        // Copies the parent's children so that removing this node does not change the tree.
        ArrayList<GNode> brothers = new ArrayList<>(parent.nexts.values());
        brothers.remove(this);
        return brothers;
    }

    public GNode nextNode(String key){
        return this.nexts.get(key);
    }

    private GNode brothernode(String key){
        return parent.nexts.get(key);
    }

    private GNode select(List<String> keys) {
        // 每个key先在子节点中查找，找不到再查兄弟节点，以最后一个key的结果为准
        GNode gNode = null;
        // Each key is looked up from this same node, not from the result of the previous key. The
        // result is null if keys is empty or the last key matches neither a child nor a sibling.
        for (String key : keys) {
            gNode = nextNode(key);
            if(gNode == null){
                gNode = brothernode(key);
            }
        }
        return gNode;
    }

    public List<GNode> selectSwichList(List<String> keys){

        final GNode gNode = this.select(keys);
        if(gNode == null){
            return Collections.emptyList();
        }

        // Starts from this node's siblings, including itself, not from the resolved node's
        // siblings. It then drops every key except the resolved one. Example: siblings A, B, C,
        // this node A, keys [A, B]: the last key resolves to sibling B, A is removed and B is
        // kept, giving [B, C].
        ArrayList<GNode> nodes = new ArrayList<>(parent.nexts.values());
        for (String key : keys) {
            if(key.equals(gNode.groupby)){
                continue;
            }
            nodes.remove(new GNode(key));
        }
        return nodes;
    }

    public List<GNode> selectNextList(List<String> keys){

        final GNode gNode = this.select(keys);
        if(gNode == null){
            return Collections.emptyList();
        }

        // The resolved node's siblings, minus every chosen key, followed by the resolved node's
        // own children. Example: node B with siblings A and C, keys [A, B]: the result is [C]
        // followed by B's children.
        List<GNode> brothers = gNode.brothers();
        for (String key : keys) {
            brothers.remove(new GNode(key));
        }

        brothers.addAll(gNode.nexts());
        return brothers;
    }

    @Override
    public String toString() {
        // Appending "" turns a null name into the text "null" instead of returning null.
        return groupName + "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GNode gNode = (GNode) o;
        return groupby.equals(gNode.groupby);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupby);
    }

}
