package com.evbetia.player.model.base;

import com.evbetia.player.model.ModelUpdateInfo;

/**
 * Receives the updates dispatched by a model's update handler.
 */
public interface IModelListener<Model extends ModelElement<?>> {

   void onUpdate(ModelUpdateInfo<? extends Model> updateInfo);
}
