package com.pridanor.rocketskates.app.data.model;

/**
 * An entry of a friend's feed. AppState keeps the list; nothing fills it yet.
 */
public class FriendFeed {
}
