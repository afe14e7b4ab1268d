/*
 * Holds one sample-file line: its name, its germplasm name, whether it is a parent, and for each
 * parent type the parent germplasm names in the order they were added.
 */
package jhi.gobii;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Line {

    private String name;
    private String germplamName;
    private boolean isParent;
    private Map<String, List<String>> parentsByType;

    public Line(String name, String germplamName, boolean isParent) {
        this.name = name;
        this.germplamName = germplamName;
        this.isParent = isParent;
        parentsByType = new HashMap<>();
    }

    public void addParent(String parentName, String parentType) {
        // The first parent of a type creates that type's list; repeated names are kept, so the
        // same germplasm can appear twice under one type.
        List<String> parents = parentsByType.getOrDefault(parentType, new ArrayList<>());
        parents.add(parentName);
        parentsByType.put(parentType, parents);
    }

    /**
     * Returns false both when the type is absent and when its list is empty, since
     * setParentsByType can supply empty lists.
     */
    public boolean hasParentType(String parentType) {
        List<String> parents = parentsByType.get(parentType);
        return (parents != null && !parents.isEmpty());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGermplamName() {
        return germplamName;
    }

    public void setGermplamName(String germplamName) {
        this.germplamName = germplamName;
    }

    /**
     * Returns the map itself, so changes made through it alter this line.
     */
    public Map<String, List<String>> getParentsByType() {
        return parentsByType;
    }

    public void setParentsByType(Map<String, List<String>> parentsByType) {
        this.parentsByType = parentsByType;
    }

    public boolean isParent() {
        return isParent;
    }

    public void setParent(boolean parent) {
        isParent = parent;
    }

}
