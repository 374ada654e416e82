/*
 * Keeps the favorite contact ids as a list of strings in one lazily created instance. The list is
 * read once from the serialized file favContactIds.ser and written back in full after each change.
 * Null ids are ignored, each id is stored at most once, and the list can be joined into a
 * comma-separated string for queries.
 */
package com.zenvevo.AVTMobile.contacts;

import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.utils.Serialiser;

import java.util.ArrayList;

public class FavoritesManager {

    private static final String CLASS_NAME = "FavoritesManager";
    private static final String FILE_NAME = "favContactIds.ser";
    private static FavoritesManager instance;

    private ArrayList<String> favIds;
    private final Serialiser<ArrayList<String>> serialiser = new Serialiser<ArrayList<String>>(CLASS_NAME, FILE_NAME);

    public static FavoritesManager getInstance() {
        if (instance == null) {
            instance = new FavoritesManager();
        }
        return instance;
    }

    /**
     * A failed or empty read is reported and leaves an empty list, so the other methods never get
     * a null list.
     */
    private FavoritesManager() {
        try {
            favIds = serialiser.deserialize();
        } catch (Exception e) {
            AvtGoogleAnalitics.trackException(e, CLASS_NAME);
        }
        if (favIds == null) {
            favIds = new ArrayList<>();
        }
    }

    public boolean isFavorite(String id) {
        if (id == null) {
            return false;
        }
        return favIds.contains(id);
    }

    public void addToFavorites(String id) {
        if (id == null) {
            return;
        }
        if (!favIds.contains(id)) {
            favIds.add(id);
            serialiser.serialize(favIds);
        }
    }

    public void removeFromFavorites(String id) {
        if (id == null) {
            return;
        }
        if (favIds.contains(id)) {
            favIds.remove(id);
            serialiser.serialize(favIds);
        }
    }

    public void clearFavorites() {
        favIds.clear();
        serialiser.serialize(favIds);
    }

    /**
     * Joins the ids in insertion order with commas: ["12", "40"] gives "12,40", and an empty list
     * gives an empty string.
     */
    public String getFavoritesQueryString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, l = favIds.size(); i < l; i++) {
            sb.append(favIds.get(i));
            if (i != l - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }
}
