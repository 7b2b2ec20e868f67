/*
 * Holds a manifest's packs grouped by type string and keeps them in step with another manifest and
 * with the Play Store billing service. mergeWithManifest copies download and purchase state from
 * another manifest into this one. reconcileWithStore uses getAllSkus and findPackFromSku, which
 * both walk the allPacks map, to ask the store about every paid pack. Billing setup is
 * asynchronous, so prices and purchases land on the Pack objects only later, inside the setup
 * callback.
 */
package com.valdedex.effects_sdk;

import com.valdedex.effects_sdk.playstoreutil.IabException;
import com.valdedex.effects_sdk.playstoreutil.IabHelper;
import com.valdedex.effects_sdk.playstoreutil.IabResult;
import com.valdedex.effects_sdk.playstoreutil.Inventory;
import com.valdedex.effects_sdk.playstoreutil.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class R1EffectsManifest {

    static R1Logger logger = new R1Logger("R1EffectsManifest");


    protected String id, application_id;
    protected volatile HashMap <String, List<Pack>> allPacks = new HashMap<>();

    /**
     * For each type in Pack.ALL_PACK_TYPES, walks the other manifest's packs, matching them by
     * Pack's equals. A paid, downloaded pack replaces the equal pack here, or is appended if there
     * is none. An unpaid, downloaded pack that doesn't auto-download is merged into an equal pack
     * here through mergePacks and is never added. Types absent from the other manifest are
     * skipped.
     */
    protected void mergeWithManifest(R1EffectsManifest othermanifest) {
        for (String type : Pack.ALL_PACK_TYPES ) {
            List<Pack> othermanifestpacks = othermanifest.allPacks.get(type);

            List<Pack> mymanifestpacks = this.allPacks.get(type);
            if (othermanifestpacks != null) {
                for (Pack pack : othermanifestpacks) {
                    if (pack.paid && pack.downloaded) {
                        if (mymanifestpacks.contains(pack)) {
                            // Removing and then inserting at the same index keeps the list order,
                            // so the incoming object takes the old one's place: [A,B,C] merged
                            // with a paid, downloaded B' equal to B gives [A,B',C].
                            int index = mymanifestpacks.indexOf(pack);
                            mymanifestpacks.remove(index);
                            mymanifestpacks.add(index, pack);
                        }else {
                            mymanifestpacks.add(pack);
                        }
                    }else if (!pack.paid && !pack.auto_download && pack.downloaded) {
                        if(mymanifestpacks.contains(pack)) {
                            Pack packToMerge = mymanifestpacks.get(mymanifestpacks.indexOf(pack));
                            packToMerge.mergePacks(pack);
                        }
                    }
                    // Runs for every incoming pack, whichever branch above was taken, and only
                    // ever sets the flag to true, never clears it.
                    if(pack.assetsDownloaded) {
                        if(mymanifestpacks.contains(pack)) {
                            int index = mymanifestpacks.indexOf(pack);
                            mymanifestpacks.get(index).assetsDownloaded = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear scan over all types that returns the first pack whose store_id equals sku, or null if
     * none does; sku must not be null.
     */
    private Pack findPackFromSku (String sku){
        for (String type : allPacks.keySet()) {
            List<Pack> packs = allPacks.get(type);
            for (Pack p : packs) {
                if (sku.equals(p.store_id))
                    return p;
            }
        }
        return null;
    }

    /**
     * Collects the store_id of every paid pack in map iteration order; two paid packs sharing an
     * id give that id twice.
     */
    public List<String> getAllSkus() {
        ArrayList<String> skus = new ArrayList<String>();
        for (String type : allPacks.keySet()) {
            List<Pack> packs = allPacks.get(type);
            for (Pack p : packs) {
                if (p.paid)
                    skus.add(p.store_id);
            }
        }
        return skus;
    }

    /**
     * Builds a new IabHelper on each call from the SDK manager's context and license key, so
     * enable() must have run first. The helper is disposed at the end of the setup callback,
     * including after an IabException.
     */
    protected void reconcileWithStore() {
        final List<String> skus = getAllSkus();
        R1PhotoEffectsSDK r1sdk = R1PhotoEffectsSDK.getManager();
        final IabHelper billingHelper = new IabHelper (r1sdk.applicationContext, r1sdk.getBillingLicenseKey());
        logger.info("Skus size is "+skus.size());
        billingHelper.enableDebugLogging(true);
        billingHelper.startSetup(new  IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // Starts as a copy of every sku; those the first query reports as owned are
                // removed, leaving the ones to price.
                ArrayList<String> nonpurchased = new ArrayList<>(skus);
                try {
                    logger.info("Result is "+result);
                    if (!result.isFailure()) {
                        // The first query passes false, so it only asks which skus are already
                        // purchased; the second passes true with only the remaining skus, to get
                        // their details.
                        Inventory purchasedinv = billingHelper.queryInventory(false, skus);
                        for (String sku : skus) {
                            if (purchasedinv.hasPurchase(sku))
                                nonpurchased.remove(sku);
                        }
                        Inventory invent = billingHelper.queryInventory(true, nonpurchased);
                        for (String sku : skus) {
                            logger.info("SKu purchase "+invent.hasPurchase(sku));
                            SkuDetails details = invent.getSkuDetails(sku);
                            Pack p = findPackFromSku(sku);
                            if (p == null) {
                                logger.error("findPackFromSku null for sku "+ sku);
                                continue;
                            }
                            // A pack without store details keeps whatever price and purchase it
                            // already had.
                            if (details == null) {
                                logger.warn("No details for sku "+ sku + " pack "+p.name);
                                continue;
                            }
                            logger.info("sku is " + sku + "Pack found "+ p.name + "and its price "+ details.getPrice());
                            p.price = details.getPrice();
                            // Set even when null; the null check below treats null as not
                            // purchased.
                            p.purchase = invent.getPurchase(sku);
                            if(p.purchase != null)
                                logger.debug(p.name + " was previously purchased");
                        }
                    } else {
                        logger.warn("Iab setup not successful");
                    }
                } catch (IabException e) {
                }
                billingHelper.dispose();
            }
        });
    }
}
