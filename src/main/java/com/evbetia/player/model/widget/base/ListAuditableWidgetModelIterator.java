package com.evbetia.player.model.widget.base;

/**
 * Iterator over social entries that also skips the entries the social audit of the creative
 * doesn't allow to play (the audit list can change while the entries play).
 */
public class ListAuditableWidgetModelIterator extends ListWidgetModelIterator {

	public ListAuditableWidgetModelIterator(int defaultDuration) {
		super(defaultDuration);
	}

	/**
	 * Returns null when no entry is allowed.
	 */
	@Override
	public WidgetModel<?> next(boolean forward) {
		WidgetModel<?> item = super.next(forward);
		for (int i = 1; item != null && !isAllowedToPlay(item) && i < items.size(); i++) {
			item = super.next(forward);
		}
		return item != null && isAllowedToPlay(item) ? item : null;
	}

	private static boolean isAllowedToPlay(WidgetModel<?> item) {
		if (item instanceof SocialMediaWidgetModel && item.getRoot() != null) {
			ISocialData media = ((SocialMediaWidgetModel) item).getMedia();
			return media == null || SocialAudit.isAllowedToPlay(media, item.getRoot().getSocialAuditType());
		}
		return true;
	}
}
