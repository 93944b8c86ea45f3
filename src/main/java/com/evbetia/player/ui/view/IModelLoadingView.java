package com.evbetia.player.ui.view;

import com.evbetia.player.model.ModelLoadInfo;

import java.util.List;

/**
 * Overlay that lists the model elements still loading, with their progress.
 */
public interface IModelLoadingView extends IView {

	void setLoadingList(List<ModelLoadInfo> loadingList);

}
