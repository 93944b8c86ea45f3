/*
 * Contract for presenters that bind one model element to a view: a view is created for a model,
 * model changes arrive through update, start and stop control activity, and view errors are
 * tracked apart from model errors.
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.view.IView;

public interface IModelPresenter<Model extends ModelElement<Model>>  extends ITransitionable {
	public void update(ModelUpdateInfo<? extends Model> m);
	public void setStartTargetTime(long targetTime);
	public long getStartTargetTime();
	public IView getView();
	public IView createView(IView parentView, Model model);
	public Model getModel();
	void stop();
	public void start();
	public void destroy();
	public boolean hasError();
	public String getViewError();
	public void setViewError(String viewError);
	public String getError();
	public IView createModelView(IView parentView, ModelElement<?> model) throws ClassCastException;
	public void clearViewError();
}
