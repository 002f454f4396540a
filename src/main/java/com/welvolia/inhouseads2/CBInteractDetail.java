/*
 * Holds one interaction type string, which is empty unless one is passed to the constructor.
 */
package com.welvolia.inhouseads2;

class CBInteractDetail {
    public String type;
    public CBInteractDetail(){
        type = "";
    }
    public CBInteractDetail(String t){
        type = t;
    }
}
