package com.valdedex.effects_sdk;

import com.valdedex.effects_sdk.playstoreutil.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One pack of a manifest: what the manifest says of it, its price and purchase from the store,
 * and the state kept on the device (downloaded, assetsDownloaded).
 */
class Pack {

    /** The pack types, which are also the keys of the manifest's pack lists. */
    static final String[] ALL_PACK_TYPES = {R1PhotoEffectsSDK.R1TAB_EFFECTS,
        R1PhotoEffectsSDK.R1TAB_STICKERS, R1PhotoEffectsSDK.R1TAB_TEXT,
        R1PhotoEffectsSDK.R1TAB_BORDERS, R1PhotoEffectsSDK.R1TAB_DRAW};

    String name, store_id, type, price;
    boolean paid, downloaded, auto_download, assetsDownloaded;
    Purchase purchase;
    /** The URLs of the item assets. */
    List<String> items = new ArrayList<String>();

    /**
     * Reads a pack of the manifest's list for the given type. The local state is read too, so a
     * kept manifest comes back as it was written by toJson.
     */
    static Pack fromJson(String type, JSONObject json) {
        Pack pack = new Pack();
        pack.type = type;
        pack.name = json.optString("name", null);
        pack.store_id = json.optString("store_id", null);
        pack.paid = json.optBoolean("paid");
        pack.auto_download = json.optBoolean("auto_download");
        pack.downloaded = json.optBoolean("downloaded");
        pack.assetsDownloaded = json.optBoolean("assetsDownloaded");
        JSONArray list = json.optJSONArray("items");
        if (list != null) {
            for (int i = 0; i < list.length(); i++)
                pack.items.add(list.optString(i));
        }
        return pack;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("store_id", store_id);
        json.put("paid", paid);
        json.put("auto_download", auto_download);
        json.put("downloaded", downloaded);
        json.put("assetsDownloaded", assetsDownloaded);
        json.put("items", new JSONArray(items));
        return json;
    }

    /**
     * The local file of item index's asset, in the app's files dir.
     */
    File getItemFile(int index) {
        File packs = new File(R1PhotoEffectsSDK.getManager().applicationContext.getFilesDir(), "packs");
        return new File(new File(new File(packs, type), name), String.valueOf(index));
    }

    /**
     * Takes over the local state of the same pack from another manifest.
     */
    void mergePacks(Pack other) {
        downloaded = other.downloaded;
        assetsDownloaded = other.assetsDownloaded;
    }

    /**
     * The same pack of two manifests: same type and name.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pack))
            return false;
        Pack other = (Pack) o;
        return Objects.equals(type, other.type) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }
}
