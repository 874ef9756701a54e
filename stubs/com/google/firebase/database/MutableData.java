// Stand-in for the Firebase Realtime Database client's MutableData: the value a transaction reads and replaces.
package com.google.firebase.database;

public class MutableData {

    /**
     * Tree form (see Mapper).
     */
    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return Mapper.toJava(value);
    }

    public void setValue(Object value) {
        this.value = Mapper.toTree(value);
    }
}
