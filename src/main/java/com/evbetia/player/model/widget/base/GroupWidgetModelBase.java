package com.evbetia.player.model.widget.base;

/**
 * Widget grouping child widgets placed relative to the group.
 */
public abstract class GroupWidgetModelBase<Model extends GroupWidgetModelBase<Model>> extends ContainerWidgetModel<Model> {

	/**
	 * Makes a social entry template take this group's place: its size, durations and ids. The
	 * template is shown inside this group, so it keeps its own position at the group's origin and
	 * leaves the group's background and frame to the group.
	 */
	protected void assignPropertiesTo(SocialMediaWidgetModel template) {
		template.width = width;
		template.height = height;
		template.duration = duration;
		template.timelineDuration = timelineDuration;
		template.keepAspectRatio = keepAspectRatio;
		template.name = name;
		template.modelId = modelId;
		template.masterId = masterId;
	}
}
