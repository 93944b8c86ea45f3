/*
 * Decides whether social entries may play by checking them against one audit map, shared by all
 * callers and keyed by item id. setSocialAuditItems replaces the whole map and isAllowedToPlay
 * reads it, both under the itemSync lock. removeUnplayable applies the check across a list.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.SocialAuditItemModel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SocialAudit {

    public static final String APPROVED = "approved";
    public static final String DISAPPROVED = "disapproved";

    public static final String WHITELIST = "whitelist";
    public static final String BLACKLIST= "blacklist";

    /**
     * Guards socialAuditItemsMap. Under this lock the map reference is swapped, never edited in
     * place.
     */
    private static final Object itemSync = new Object();
    private static HashMap<String, SocialAuditItemModel> socialAuditItemsMap = new HashMap<>();

    /**
     * In blacklist mode an entry plays unless its status is disapproved. In whitelist mode only an
     * approved entry plays, so unlisted entries are blocked. Any other type, including null, lets
     * every entry play. Types and statuses are compared case-insensitively.
     */
    public static boolean isAllowedToPlay(ISocialData socialItem, String socialAuditType){
        boolean result = true;
        if(BLACKLIST.equalsIgnoreCase(socialAuditType)) {
            result = true;
            synchronized (itemSync) {
                if (socialAuditItemsMap.containsKey(socialItem.getId())) {
                    if (DISAPPROVED.equalsIgnoreCase(socialAuditItemsMap.get(socialItem.getId()).auditStatus))
                        result = false;
                }
            }
        }else if(WHITELIST.equalsIgnoreCase(socialAuditType)) {
            result = false;
            synchronized (itemSync) {
                if (socialAuditItemsMap.containsKey(socialItem.getId())) {
                    if (APPROVED.equalsIgnoreCase(socialAuditItemsMap.get(socialItem.getId()).auditStatus))
                        result = true;
                }
            }
        }
        return result;
    }

    /**
     * Keeps the input order and stops once maxItems entries have passed. The size check comes
     * after each add, so a maxItems of 0 still returns the first allowed entry.
     */
    public static List<ISocialData> removeUnplayable(List<? extends ISocialData> entries, int maxItems, String socialAuditType) {
        List<ISocialData> filtered = new LinkedList<>();
        for (ISocialData data : entries) {
            if (!isAllowedToPlay(data, socialAuditType)) {
                continue;
            }
            filtered.add(data);
            if (filtered.size() >= maxItems)
                break;
        }
        return filtered;
    }

    /**
     * A null list clears the map. If two items share an itemId, the later one wins.
     */
    public static void setSocialAuditItems(List<SocialAuditItemModel> newSocialAuditItems) {
        if(newSocialAuditItems!=null){
            synchronized (itemSync){
                socialAuditItemsMap = new HashMap<>();
                for(SocialAuditItemModel socialAuditItem:newSocialAuditItems){
                    socialAuditItemsMap.put(socialAuditItem.itemId,socialAuditItem);
                }
            }
        }else{
            synchronized (itemSync){
                socialAuditItemsMap = new HashMap<>();
            }
        }
    }
}
