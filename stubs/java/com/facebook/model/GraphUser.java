// Stand-in for Facebook SDK 3's GraphUser: a Graph API user.
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();

    String getName();
}
