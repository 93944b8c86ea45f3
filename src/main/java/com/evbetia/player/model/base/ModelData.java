package com.evbetia.player.model.base;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Base of plain model data holders (mostly Gson mapped); prints all its fields.
 */
public abstract class ModelData {

   @Override
   public String toString() {
      return ToStringBuilder.reflectionToString(this);
   }
}
