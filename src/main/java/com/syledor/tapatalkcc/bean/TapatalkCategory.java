/*
 * Holds one category node of a tree: its name, value, forum count, icon link and id, plus child
 * categories of the same type. Children can be added one at a time or swapped in as a whole list,
 * and they serialize along with the node.
 */
package com.syledor.tapatalkcc.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class TapatalkCategory extends BaseBean implements Serializable {
    private String name;
    private String value;
    private int numberOfForums;
    private String iconURL;
    /**
     * Stays null until addChildCat or setChildCat runs, so getChildCat returns null for a node
     * that never had children.
     */
    private ArrayList<TapatalkCategory> childCats;
    private String id;

    public ArrayList<TapatalkCategory> getChildCat() {
        return childCats;
    }
    
    public void addChildCat(TapatalkCategory cat){
        // Creates the list on the first add; later adds append in call order, and a category added
        // twice appears twice.
        if(childCats == null){
            childCats = new ArrayList<TapatalkCategory>();
        }
        childCats.add(cat);
    }

    /**
     * Keeps the caller's list by reference without copying, so later addChildCat calls also change
     * that list, and passing null drops all children.
     */
    public void setChildCat(ArrayList<TapatalkCategory> childCatList) {
        this.childCats = childCatList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getNumberOfForums() {
        return numberOfForums;
    }

    public void setNumberOfForums(int numberOfForums) {
        this.numberOfForums = numberOfForums;
    }

    public String getIconURL() {
        return iconURL;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }
    
    public void setId(String id){
        this.id = id;
    }
    
    public String getId(){
        return this.id;
    }
}
