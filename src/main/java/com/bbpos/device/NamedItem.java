/*
 * Plain named record whose natural ordering compares names ignoring case, so sorting a list of
 * these orders items alphabetically regardless of capitalisation.
 */
package com.bbpos.device;

import java.util.List;

final class NamedItem implements Comparable{
    public String name; 
    public String title; 
    public String description;
    public List children; 
    public boolean selected;
    
    @Override
    public final int compareTo(Object other) {
        NamedItem toBeCompared = (NamedItem) other; 
        return name.compareToIgnoreCase(toBeCompared.name);
    }
}
