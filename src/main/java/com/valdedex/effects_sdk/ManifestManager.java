package com.valdedex.effects_sdk;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that loads the pack manifest from the backend, keeps its local state on
 * the device and downloads the assets of the packs that download by themselves or that the user
 * asks for. The open chooser is told by PACKS_UPDATED_BROADCAST when the packs change.
 */
class ManifestManager {

    static R1Logger logger = new R1Logger("ManifestManager");

    /** The kept manifest, in the app's files dir: the manifest's JSON with each pack's local state. */
    static final String KEPT_FILE = "effects_manifest.json";

    /** Sent when a manifest has loaded and when all of a pack's assets are written. */
    static final String PACKS_UPDATED_BROADCAST = "packsupdated";

    private static ManifestManager sInstance;

    private volatile R1EffectsManifest manifest;

    static synchronized ManifestManager getInstance() {
        if (sInstance == null)
            sInstance = new ManifestManager();
        return sInstance;
    }

    /**
     * The last loaded manifest, merged with the kept one; null until one was loaded.
     */
    R1EffectsManifest getManifest() {
        return manifest;
    }

    /**
     * Fetches the manifest in the background. Once it is built and merged with the kept one it is
     * published and kept, the assets of auto_download packs are fetched and the store is asked for
     * prices and purchases; then the open chooser is told.
     */
    void loadAvailablePacks() {
        R1Net net = R1Net.getInstance();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, net.getUrl("manifest"), (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onManifestLoaded(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        logger.error("Manifest not loaded: " + error);
                    }
                });
        net.getQueue().add(request);
    }

    private void onManifestLoaded(JSONObject json) {
        R1EffectsManifest loaded = fromJson(json);
        R1EffectsManifest kept = readKept();
        if (kept != null)
            loaded.mergeWithManifest(kept);
        manifest = loaded;

        for (List<Pack> packs : loaded.allPacks.values()) {
            for (Pack pack : packs) {
                if (!pack.auto_download)
                    continue;
                // Assets kept from an earlier load are not fetched again.
                if (pack.assetsDownloaded)
                    pack.downloaded = true;
                else
                    downloadAssets(pack);
            }
        }
        keep(loaded);
        loaded.reconcileWithStore();
        tellChooser();
    }

    private static void tellChooser() {
        LocalBroadcastManager.getInstance(R1PhotoEffectsSDK.getManager().applicationContext).sendBroadcast(new Intent(PACKS_UPDATED_BROADCAST));
    }

    /**
     * Writes each item to the pack's item file; once all are written the pack is marked downloaded
     * and the manifest kept again. A failed item leaves the pack to the next load, or to the user.
     * Also called by the chooser for a pack that the user asks for.
     */
    void downloadAssets(final Pack pack) {
        final int[] remaining = {pack.items.size()};
        for (int i = 0; i < pack.items.size(); i++) {
            R1Net.getInstance().getQueue().add(new AssetRequest(pack.items.get(i), pack.getItemFile(i),
                    new Response.Listener<File>() {
                        @Override
                        public void onResponse(File file) {
                            // Delivered on the main thread, one item at a time.
                            if (--remaining[0] == 0) {
                                pack.assetsDownloaded = true;
                                pack.downloaded = true;
                                keep(manifest);
                                tellChooser();
                            }
                        }
                    }));
        }
    }

    /**
     * Fetches one asset and writes it to its file on the network thread.
     */
    private static class AssetRequest extends Request<File> {

        private final File file;
        private final Response.Listener<File> listener;

        AssetRequest(final String url, File file, Response.Listener<File> listener) {
            super(Method.GET, url, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    logger.error("Asset not downloaded: " + url + " " + error);
                }
            });
            this.file = file;
            this.listener = listener;
        }

        @Override
        protected Response<File> parseNetworkResponse(NetworkResponse response) {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(response.data);
            } catch (IOException e) {
                return Response.error(new VolleyError(e));
            }
            return Response.success(file, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(File response) {
            listener.onResponse(response);
        }
    }

    /**
     * Builds a manifest from its JSON. Every pack type gets a list, empty when the JSON has none,
     * as mergeWithManifest needs.
     */
    private static R1EffectsManifest fromJson(JSONObject json) {
        R1EffectsManifest m = new R1EffectsManifest();
        m.id = json.optString("id", null);
        for (String type : Pack.ALL_PACK_TYPES) {
            List<Pack> packs = new ArrayList<Pack>();
            JSONArray list = json.optJSONArray(type);
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject pack = list.optJSONObject(i);
                    if (pack != null)
                        packs.add(Pack.fromJson(type, pack));
                }
            }
            m.allPacks.put(type, packs);
        }
        return m;
    }

    private static File keptFile() {
        return new File(R1PhotoEffectsSDK.getManager().applicationContext.getFilesDir(), KEPT_FILE);
    }

    /**
     * The manifest kept by an earlier load, or null when there is none or it can't be read.
     */
    private static R1EffectsManifest readKept() {
        File file = keptFile();
        if (!file.exists())
            return null;
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
            return fromJson(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            logger.error("Kept manifest not read: " + e);
            return null;
        }
    }

    private static void keep(R1EffectsManifest m) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", m.id);
            for (String type : Pack.ALL_PACK_TYPES) {
                JSONArray list = new JSONArray();
                for (Pack pack : m.allPacks.get(type))
                    list.put(pack.toJson());
                json.put(type, list);
            }
            try (OutputStream out = new FileOutputStream(keptFile())) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            logger.error("Manifest not kept: " + e);
        }
    }
}
