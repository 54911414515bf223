/*
 * Holds a name, a value and an extra string, each starting empty. name has a setter but no getter
 * here.
 */
package com.galtenor.kxqp.holder;

public class ConfigHolder {

    String name = "";
    String value = "";
    String extra = "";

    public String getValue(){
        return value;
    }

    public void setName(String value){
        this.name = value;
    }

    public String getExtra(){
        return extra;
    }

    public void setValue(String value){
        this.value = value;
    }

    public void setExtra(String value){
        this.extra = value;
    }
}
