package com.evbetia.player.ui.view;

/**
 * A region view that holds child views. Children are kept in drawing order, so the last one added
 * is drawn on top.
 */
public interface IContainerView extends IRegionView {

	void addView(IView child);

	void addView(IView child, int index);

	int getChildCount();

	IView getChildAt(int index);

	void removeAllViews();

	void removeView(IView child);

	void removeViewAt(int index);

	void setClipChildren(boolean clip);

	void setPadding(float left, float top, float right, float bottom);

	/**
	 * While suspended, child changes do not trigger layout passes; suspendLayout(false) resumes
	 * them.
	 */
	void suspendLayout(boolean suspend);

}
