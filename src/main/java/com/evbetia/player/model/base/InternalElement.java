package com.evbetia.player.model.base;

/**
 * Placeholder model for internal loads that have no model of their own (configuration,
 * helper images); it only carries a label for the logs and the load info.
 */
public class InternalElement extends ModelElement<InternalElement> {

   private final String label;

   public InternalElement(String label) {
      this.label = label;
   }

   @Override
   public String getDisplayName() {
      return label;
   }
}
