/*
 * Stores integer heights keyed by integer ids; getHeight returns null for an id never set.
 */
package com.elratra.pgptools.fragments;

import java.util.HashMap;

public class FragmentsBean {

    private HashMap<Integer,Integer> heightMap = new HashMap<>();

    void setHeight(Integer id, Integer value){
        heightMap.put(id, value);
    }

    /**
     * The int key is boxed to Integer, so it matches ids stored through setHeight.
     */
    Integer getHeight(int key){
        return heightMap.get(key);
    }
}
