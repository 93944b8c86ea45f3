package com.evbetia.player.ui.view;

/**
 * Container that lines up its children in one row (horizontal box) or one column (vertical box).
 */
public interface IBoxView extends IContainerView {

	void setAlign(Alignment align);

	/**
	 * Lets the given child take up the space left over by the other children.
	 */
	void setSpaceFill(IView child);

}
