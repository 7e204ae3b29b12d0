// Stand-in for Facebook SDK 3's GraphObject: the properties of a Graph API answer.
package com.facebook.model;

public interface GraphObject {
    Object getProperty(String propertyName);
}
