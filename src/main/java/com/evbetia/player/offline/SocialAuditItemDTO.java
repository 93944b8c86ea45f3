package com.evbetia.player.offline;

/**
 * This class is used by GSON. If fields are renamed, then make sure to update all references.
 */
public class SocialAuditItemDTO {
	public String itemId;			// social item id
	public String auditStatus;		// "approved" or "disapproved"
}
