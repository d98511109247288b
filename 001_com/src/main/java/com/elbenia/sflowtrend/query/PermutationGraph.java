/*
 * Groups sets of query fields into levels by size and links each set to the largest smaller sets
 * it contains, so that values a larger set already carries can be pruned from the smaller ones.
 * The caller sizes the graph with every field set, calls addNode once per set, then linkAll, and
 * only then walks nodes() from the largest sets down. Linking runs from small sets to large, so
 * every lower node already has its children when a larger node is linked. After each node is
 * linked, its children's value maps lose the entries its own counters cover.
 */
package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.query2.Select;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Logger;

/**
 * An ordered representation of field permutations.
 */
class PermutationGraph {

    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.database");
    /**
     * Index i holds the nodes whose field set has i+1 members; a level stays empty when no set has
     * that size.
     */
    private ArrayList<List<GraphNode>> levels;

    PermutationGraph(Set<Set<FunctionArgument>> permutations) {
        int maxCount = 0;
        // find the permutation with the most fields, this is the highest level
        for (Set<FunctionArgument> fields : permutations) {
            maxCount = Math.max(fields.size(), maxCount);
        }
        // create the lists, one for each number of fields
        levels = new ArrayList<List<GraphNode>>(maxCount);
        // Sizing by the largest set means an empty collection of permutations gives no levels at
        // all, and the iterator then yields nothing.
        for (int i = 0; i < maxCount; i++) {
            levels.add(new ArrayList<GraphNode>());
        }
    }

    void addNode(Set<FunctionArgument> fields, Map<ValueSource, Counter> values, Select select) {
        // An empty field set maps to index -1 and fails, as does a set larger than any passed to
        // the constructor; the same set added twice becomes two separate nodes.
        levels.get(fields.size() - 1).add(new GraphNode(fields, values, select));
    }

    void linkAll() {
        // Starts at level 1 because single-field nodes have no smaller sets to link to; ascending
        // order ensures each candidate's own children exist before linkNode collects them.
        for (int i = 1; i < levels.size(); i++) {
            for (GraphNode node : levels.get(i)) {
                linkNode(node, i);
                pruneNode(node);
            }
        }
    }

    private void linkNode(GraphNode node, int index) {
        Set<GraphNode> visited = new HashSet<GraphNode>();
        Set<FunctionArgument> fields = node.getFields();
        // Walks from the next smaller level downward, so a direct subset is met before the sets
        // inside it, and each accepted child marks all current descendants visited so they are not
        // linked again as direct children. In the sample, {srcAddr, destAddr, srcPort, destPort}
        // takes {srcAddr, destAddr, srcPort}, which marks {srcAddr, destAddr}, {srcAddr, srcPort},
        // {srcAddr} and {destAddr}; {destAddr, destPort} then becomes its only other child.
        for (int i = index - 1; i >= 0; i--) {
            for (GraphNode candidate : levels.get(i)) {
                if (!visited.contains(candidate)) {
                    visited.add(candidate);
                    if (fields.containsAll(candidate.getFields())) {
                        node.addChild(candidate);
                        node.collectDescendants(visited);
                    }
                }
            }
        }
    }

    /**
     * Removes values from the child nodes that match the corresponding values
     * in the parent.
     *
     * @param node the node to prune
     */
    private static void pruneNode(GraphNode node) {
        for (GraphNode child : node.getChildren()) {
            Select select = child.getSelect();
            Map<ValueSource, Counter> childMap = child.getValues();
            for (Map.Entry<ValueSource, Counter> entry : node.getValues().entrySet()) {
                try {
                    // The parent's key is re-expressed through the child's own select so it
                    // matches the keys of the child's map; a field that cannot be mapped is logged
                    // and that entry is left in the child.
                    ValueSource source = select.wrapEntry(entry.getKey());
                    Counter parentCounter = entry.getValue();
                    Counter childCounter = childMap.get(source);
                    // When the parent's counter reports itself compatible with the child's, the
                    // child drops the entry; otherwise the child keeps its own value.
                    if (parentCounter.isCompatibleWith(childCounter)) {
                        childMap.remove(source);
                    }
                } catch (QueryUnknownFieldException ex) {
                    LOG.warning("PermutationGraph.pruneNode: unknown field pruning node: " +
                            ex.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Gets the graph nodes in order of decreasing number of fields. Each node will
     * appear before any of its descendants. Nodes with identical numbers of fields
     * may appear in any order.
     *
     * @return the nodes
     */
    Iterable<GraphNode> nodes() {
        // Each call builds a fresh iterator, so the walk can be repeated and always starts from
        // the largest level.
        return new NodeIterable();
    }

    // debugging
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        // Every node prints its whole subtree, so a node reached through a parent is printed again
        // at its own place in the order.
        for (GraphNode node : nodes()) {
            node.appendTo(buffer, "");
        }
        return buffer.toString();
    }

    // builds and prints a sample graph
    public static void main(String[] args) {

        // Eight field sets of one to four fields; srcIfIndex shares nothing with the others, so
        // that node ends up with no parent or child.
        Set<Set<FunctionArgument>> fields = new HashSet<Set<FunctionArgument>>();

        fields.add(new HashSet<FunctionArgument>(Arrays.asList(new FunctionArgument[]{ SFlowField.srcAddr })));
        fields.add(new HashSet<FunctionArgument>(Arrays.asList(new FunctionArgument[]{
                    SFlowField.srcAddr, SFlowField.destAddr, SFlowField.srcPort })));
        fields.add(new HashSet<FunctionArgument>(Arrays.asList(new FunctionArgument[]{
                    SFlowField.srcAddr, SFlowField.destAddr })));
        fields.add(new HashSet<FunctionArgument>(Arrays.asList(new FunctionArgument[]{
                    SFlowField.destAddr })));
        fields.add(new HashSet<FunctionArgument>(Arrays.asList(new FunctionArgument[]{
                    SFlowField.destAddr, SFlowField.destPort })));
        fields.add(new HashSet<FunctionArgument>(Arrays.asList(new FunctionArgument[]{
                    SFlowField.srcAddr, SFlowField.destAddr, SFlowField.srcPort, SFlowField.destPort })));
        fields.add(new HashSet<FunctionArgument>(Arrays.asList(new FunctionArgument[]{
                    SFlowField.srcAddr, SFlowField.srcPort })));
        fields.add(new HashSet<FunctionArgument>(Arrays.asList(new FunctionArgument[]{ SFlowField.srcIfIndex })));

        PermutationGraph g = new PermutationGraph(fields);
        for (Set<FunctionArgument> p : fields) {
            // linkAll prunes the value maps, so each node needs one, even if empty
            g.addNode(p, new java.util.HashMap<ValueSource, Counter>(), null);
        }
        g.linkAll();
        System.out.println(fields);
        System.out.println(g);
    }

    /**
     * Holds one field set, its value map, the select used to map a parent's keys into that map,
     * and the direct children chosen by linkNode.
     */
    static class GraphNode {

        private static final String INDENT = "   ";
        private Set<FunctionArgument> fields;
        private Map<ValueSource, Counter> values;
        private List<GraphNode> children = new ArrayList<GraphNode>();
        private Select select;

        GraphNode(Set<FunctionArgument> fields, Map<ValueSource, Counter> values, Select select) {
            this.fields = fields;
            this.values = values;
            this.select = select;
        }

        final Set<FunctionArgument> getFields() {
            return fields;
        }

        final Map<ValueSource, Counter> getValues() {
            return values;
        }

        final Select getSelect() {
            return select;
        }

        void addChild(GraphNode child) {
            children.add(child);
        }

        List<GraphNode> getChildren() {
            return children;
        }

        /**
         * Adds the whole subtree below this node; a node reachable along several paths is added
         * more than once, which the set absorbs.
         */
        void collectDescendants(Set<GraphNode> nodes) {
            for (GraphNode child : children) {
                nodes.add(child);
                child.collectDescendants(nodes);
            }
        }

        void appendTo(StringBuilder buffer, String indent) {
            buffer.append(indent).append("Node(").append(fields).append(")\n");
            String next = indent + INDENT;
            for (GraphNode child : children) {
                child.appendTo(buffer, next);
            }
        }
    }

    // iterate the nodes in fields count order
    private class NodeIterator implements Iterator<GraphNode> {

        private int level;
        private Iterator<GraphNode> current = null;

        NodeIterator() {
            advance();
        }

        /**
         * Moves current to the next non-empty level, recursing past empty ones. Once level 0 is
         * exhausted, level drops to -1 while current stays non-null, which is why the other
         * methods test level as well as current; with no levels at all, current stays null.
         */
        private void advance() {
            if (current == null) {
                if (levels.size() > 0) {
                    level = levels.size() - 1;
                    current = levels.get(level).iterator();
                    advance();
                }
            } else if (!current.hasNext()) {
                level--;
                if (level >= 0) {
                    current = levels.get(level).iterator();
                    advance();
                }
            }
        }

        @Override
        public GraphNode next() throws NoSuchElementException {

            if (current == null || level < 0) {
                throw new NoSuchElementException("PermutationGraph.DataIterator: no data elements available");
            }

            // An exhausted level is passed to advance and the call retried, so next returns the
            // first node of the next non-empty level.
            if (current.hasNext()) {
                return current.next();
            } else {
                advance();
                return next();
            }
        }

        @Override
        public boolean hasNext() {
            if (current == null || level < 0) {
                return false;
            }
            if (current.hasNext()) {
                return true;
            } else {
                advance();
                return hasNext();
            }
        }

        @Override
        public void remove() throws IllegalStateException {
            if (current == null || level < 0) {
                throw new IllegalStateException("PerutationGraph.DataIterator.remove: attempt to remove a non-existent node");
            }
            // Deletes the last returned node from its level list only; children lists in other
            // nodes still refer to it.
            current.remove();
        }
    }

    private class NodeIterable implements Iterable<GraphNode> {

        @Override
        public Iterator<GraphNode> iterator() {
            return new PermutationGraph.NodeIterator();
        }
    }
}
