/*
 * Plain holder for an app entry's OS, version, app name and link. The no-argument constructor sets
 * all four to empty strings rather than null.
 */
package com.welvolia.inhouseads2;

class DataInterractElementInfo {
    public String OS;
    public String version;
    public String appName;
    public String link;

    public DataInterractElementInfo(){
        OS = "";
        version = "";
        appName = "";
        link = "";
    }
    public DataInterractElementInfo(String os, String ver, String appName, String link){
        OS = os;
        version = ver;
        this.appName = appName;
        this.link = link;
    }
}
