package com.evbetia.player.model.base;

import com.evbetia.player.model.ModelUpdateInfo;

/**
 * Model listener that is called first on the dispatching thread; it tells whether its
 * onUpdate must then run on the UI thread.
 */
public interface IAsyncModelListener<Model extends ModelElement<?>> extends IModelListener<Model> {

   /**
    * @return true if the update needs to be delivered on the UI thread
    */
   boolean onBeforeUpdate(ModelUpdateInfo<? extends Model> updateInfo);
}
